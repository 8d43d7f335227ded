/*
 * Starts the host with an empty script and checks the plugin's startup log. The log shows the
 * load-time patch of the compat config and the decision on the stick-suppression mixin. The first
 * run uses the defaults; the second turns the patch off and the stick flag on.
 */
package com.selsarex.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import org.junit.jupiter.api.Test;

/** At load the plugin loosens the portals mod's compat config and drops its default-disabled mixin, unless told not to. */
class MixinPluginJobTest {

    @Test
    void compatConfigIsPatchedAndStickSuppressionSkippedByDefault() {
        HostRun r = HostRun.run("");
        // The whole text block must appear word for word and in this order. The trailing backslash
        // joins the last message onto one line.
        assertTrue(r.out.contains("""
            INFO [BRIDGE-IPL-COMPAT-PATCH] 'imm_ptl_compat.mixins.json' injectorOptions.defaultRequireValue: 1 -> 0
            INFO [BRIDGE-IPL-COMPAT-PATCH]   - removed: iris.MixinIrisIris
            INFO [BRIDGE-IPL-COMPAT-PATCH] 'imm_ptl_compat.mixins.json' removed 1 compat mixin(s) from list (mode=auto)
            INFO [BRIDGE-IPL-COMPAT-PATCH] patched 1 IPL compat config(s)
            INFO [BRIDGE-MIXIN] Phase 4 stick-suppression mixin skipped (off by default; set \
            -Dselsarex.suppress_portal_stick=true to enable)"""), r.out);
    }

    @Test
    void patchIsSkippedByFlagAndStickTargetIsLookedFor() {
        // Two flags in one run: the first skips the compat patch and the second asks for stick
        // suppression.
        HostRun r = HostRun.run("", "-Dselsarex.patch_ipl_compat_strict=false", "-Dselsarex.suppress_portal_stick=true");
        assertTrue(r.out.contains("[BRIDGE-IPL-COMPAT-PATCH] disabled via JVM flag; skipping"), r.out);
        // With no iris removal line, the patch itself was skipped, not only its summary.
        assertFalse(r.out.contains("removed: iris.MixinIrisIris"), r.out);
        // The flag on its own is not enough: the log shows the mixin skipped because the Sable
        // target class was not found.
        assertTrue(r.out.contains("[BRIDGE-MIXIN] Phase 4 stick-suppression mixin skipped — Sable target "
            + "dev.ryanhcode.sable.mixin.entity.entities_stick_sublevels.EntityMixin not found"), r.out);
    }
}

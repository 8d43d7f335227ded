/*
 * Starts the example host through HostRun with an empty or short script and checks its printed
 * output for the boot log lines, the login greeting in chat, and the registered wands with their
 * tooltip.
 */
package com.selsarex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mod loads in the host, greets the player, and registers its wands. */
class ModLoadTest {

    @Test
    void modLoadsWithItsBootLines() {
        // An empty script still runs a whole session, because HostRun appends quit; the two
        // properties turn on the lean profile and phase 1 detection, which the asserts expect the
        // log to report.
        HostRun r = HostRun.run("", "-Dselsarex.lean=true", "-Dselsarex.phase1=true");
        assertTrue(r.out.contains("[BRIDGE] artifact: selsarex 1.7.10"), r.out);
        assertTrue(r.out.contains("[BRIDGE-VERSION] all optional deps at tested versions"), r.out);
        assertTrue(r.out.contains("IPL Sable Bridge Universal v1.7.10 loaded (LEAN profile"), r.out);
        assertTrue(r.out.contains("[BRIDGE] phase1 detection: ENABLED"), r.out);
    }

    @Test
    void playerIsWelcomedOnLogin() {
        HostRun r = HostRun.run("");
        assertTrue(r.out.contains("[chat] [IPL Sable Bridge v1.7.10] pre-2.0 release. Check for updates: "), r.out);
    }

    @Test
    void wandsAreRegisteredWithTooltipsAndTab() {
        HostRun r = HostRun.run("hold selsarex:portal_pair_wand\ntooltip\nhold selsarex:nothing");
        assertTrue(r.out.contains("[selsarex:portal_pair_wand, selsarex:portal_detach_wand, "
            + "selsarex:portal_inspector_wand, selsarex:portal_debug_wand]"), r.out);
        assertTrue(r.out.contains("[tooltip]   Right-click in air: clear all pins"), r.out);
        assertTrue(r.out.contains("no such item: selsarex:nothing"), r.out);
    }
}

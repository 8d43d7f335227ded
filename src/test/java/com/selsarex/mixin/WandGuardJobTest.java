/*
 * Holds the portal wand aimed at a stone block and drives it with scripted uses, ticks, frames and
 * a shader toggle. The tests check action-bar, log and render-pass output for the wand guards and
 * for the incompatibility warning.
 */
package com.selsarex.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import org.junit.jupiter.api.Test;

/** The guards around the portals mod's wand, and its incompatibility warning kept out of chat. */
class WandGuardJobTest {
    /**
     * Places the block, holds the wand, looks at (3.5, 64.5, 0.5) on its face and ticks once
     * before any use.
     */
    private static final String AIM = "block 3 64 0 stone\nhold immersive_portals:portal_wand\nlook 3.5 64.5 0.5\ntick\n";

    @Test
    void nonFiniteCornerIsNotPlacedAndNanWandStateIsReset() {
        // Two corners on one spot: the squared third corner is 0/0, and the side's plane preview too.
        HostRun r = HostRun.run(AIM + "use\nuse\nuse\ntick\nframe");
        String corner2 = "[action bar] Wand: side 1, corner 2/3 at (3.0, 64.5, 0.5)";
        // The corner-2 line must appear more than once, and the next assertion shows corner 3/3
        // never appears.
        assertTrue(r.out.indexOf(corner2) != r.out.lastIndexOf(corner2), r.out);
        assertFalse(r.out.contains("corner 3/3"), r.out);
        assertTrue(r.out.contains("WARN [BRIDGE-WAND] updateDisplay produced non-finite wand state; resetting before "
            + "propagation\n[action bar] [Wand] Wand state cleared (degenerate geometry on this surface) — try again"), r.out);
        // Once the state is reset, the main pass draws nothing.
        assertTrue(r.out.contains("main pass: nothing drawn"), r.out);
    }

    @Test
    void wandIsNotDrawnInTheShadowPass() {
        HostRun r = HostRun.run(AIM + "shaders on\ntick\nframe");
        // With shaders on, a shadow pass runs before the main pass. The wand preview, 6 vertices
        // as lines, is drawn only in the main pass.
        assertTrue(r.out.contains("shadow pass: nothing drawn\nmain pass: client portal wand portal creation: 6 vertices"
            + " in lines"), r.out);
    }

    @Test
    void pointingAtAContraptionPlacesACorner() {
        // The look point lies on the contraption's face, so the use places corner 1 there and the
        // click reports the contraption entity.
        HostRun r = HostRun.run("contraption 3 64 -1 1 3 3\nhold immersive_portals:portal_wand\nlook 3 64.5 -0.5\n"
            + "tick\nuse");
        assertTrue(r.out.contains("[action bar] Wand: side 1, corner 1/3 at (3.0, 64.5, -0.5)\nclicked "
            + "OrientedContraptionEntity"), r.out);
    }

    @Test
    void severeIncompatibilityWarningStaysOutOfChat() {
        // A single tick is enough, with no feature flag.
        HostRun r = HostRun.run("tick");
        assertTrue(r.out.contains("[BRIDGE-IPL-INCOMPAT] suppressing IPL severe-incompat chat warnings"), r.out);
        assertFalse(r.out.contains("Severe incompatibility"), r.out);
    }
}

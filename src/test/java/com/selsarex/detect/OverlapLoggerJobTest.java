/*
 * Runs the host with phase 1 on and lean off, and moves a sub-level box across a portal for 300
 * ticks. It then checks the order of the overlap log lines and that each is logged only once.
 * Positions in r.out are compared with indexOf and lastIndexOf.
 */
package com.selsarex.detect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import org.junit.jupiter.api.Test;

/** The phase-1 overlap logger, run from the console. */
class OverlapLoggerJobTest {

    @Test
    void overlapsAreLoggedAsTheyBeginAndEndWithCountsOnChange() {
        // The box [8..13] moves 2 blocks per 100 ticks past the portal at x 10.5.
        HostRun r = HostRun.run("""
            portal 10.5 65 10.5 overworld 40.5 65 10.5
            sublevel 8 63 8 12 66 12 0.02 0 0
            tick 300
            """, "-Dselsarex.phase1=true", "-Dselsarex.lean=false");
        // The ended line names the overlap as the portal id and sub-level id joined by a colon.
        String pair = r.uuid("portal") + ":" + r.uuid("sub-level");
        String entered = "portal " + r.uuid("portal") + " entered sub-level " + r.uuid("sub-level") + " bbox";
        String one = "dim minecraft:overworld: 1 portal(s), 1 sub-level(s), 1 overlapping pair(s)";
        String none = "dim minecraft:overworld: 1 portal(s), 1 sub-level(s), 0 overlapping pair(s)";
        String ended = "portal-sub overlap ended: " + pair;
        // The expected order is: entered, one overlapping pair, zero pairs, ended.
        assertTrue(r.out.indexOf(entered) < r.out.indexOf(one), r.out);
        assertTrue(r.out.indexOf(one) < r.out.indexOf(none) && r.out.indexOf(none) < r.out.indexOf(ended), r.out);
        // Equal first and last indexes mean the line appears exactly once.
        assertEquals(r.out.lastIndexOf(none), r.out.indexOf(none), "counts log only on change");
        assertEquals(r.out.lastIndexOf(entered), r.out.indexOf(entered));
    }
}

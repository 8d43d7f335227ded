package com.selsarex.xdim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import org.junit.jupiter.api.Test;

/** A sub-level crossing a portal into another dimension, run from the console. */
class TransitJobTest {

    @Test
    void aCrossingSubLevelIsRebuiltInTheDestinationWithItsEntityOnceThenCoolsDown() {
        // The sub-level comes at the portal from its front and crosses once its centre is behind it. A
        // nether portal lies 1.5 blocks ahead of the arrival point; the cooldown keeps it from sending
        // the new sub-level on, and 100 ticks later it has passed it.
        HostRun r = HostRun.run("""
            tp 0.5 64 0.5 the_nether
            portal 5.5 70.5 22 overworld 0.5 70.5 40
            tp 0.5 64 0.5 overworld
            entity 0.5 71 7 0 0 0.2
            sublevel -1 69 5 1 71 7 0 0 0.2
            portal 0.5 70.5 10 the_nether 5.5 70.5 20 north
            tick 150
            list
            """, "-Dselsarex.phase2.detect=true", "-Dselsarex.phase2.teleport=true");
        String src = r.uuid("sub-level");
        assertTrue(r.out.contains("[BRIDGE-P2] *** CROSSING *** sub-level " + src + " src=(0.5, 70.5, 10.4999"), r.out);
        assertTrue(r.out.contains("-> dst dim=minecraft:the_nether dst pos=(5.5, 70.5, 20.4999"), r.out);
        assertTrue(r.out.contains("[BRIDGE-P2] transferred 1/1 entity"), r.out);
        assertTrue(r.out.contains("sub-level " + src + " removed from minecraft:overworld (REMOVED)"), r.out);
        assertEquals(1, r.out.split("TELEPORT COMPLETE").length - 1, r.out);
        assertFalse(r.out.contains("error:"), r.out);
        String list = r.out.substring(r.out.lastIndexOf("> list"));
        assertTrue(list.contains(" at 5.50 71.00 47.00 in minecraft:the_nether"), list);
        assertTrue(list.contains("minecraft:the_nether sublevel "), list);
        assertTrue(list.contains(" pos (5.500, 70.500, 46.500) ") && list.contains(" split from " + src), list);
        assertFalse(list.contains("minecraft:overworld sublevel "), list);
    }
}

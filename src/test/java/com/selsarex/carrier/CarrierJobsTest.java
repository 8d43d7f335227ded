/*
 * Feeds the host one console script that places five portals, changes the blocks and a sub-level
 * under them, and advances ticks and wall time. It then checks the carrier-change messages, the
 * solo purge log line and what the final list keeps.
 */
package com.selsarex.carrier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Portals tagged by what carries them, and solo portals purged, run from the console. */
class CarrierJobsTest {

    @Test
    void portalsAreTaggedOnChangeAndASoloOneIsDiscardedAfterItsGrace() {
        // solo_purge_seconds=1 shortens the grace so that wait 1.2 and the ticks after it outlast
        // it; the first portal has no return portal near 100 80 100, so it is the one expected to
        // be discarded.
        HostRun r = HostRun.run("""
            portal 0.5 80 0.5 overworld 100 80 100
            portal 20.5 80 0.5 overworld 30.5 80 0.5
            portal 30.5 80 0.5 overworld 20.5 80 0.5 north
            portal 50.5 80 0.5 overworld 150.5 80 0.5
            portal 150.5 80 0.5 overworld 50.5 80 0.5 north
            chunk unload 150 0
            tick 10
            block 20 79 0 stone
            block 30 79 0 slime_block
            sublevel 29 79 -1 31 81 1
            tick 10
            block 20 79 0 air
            tick 80
            wait 1.2
            tick 100
            list
            """, "-Dselsarex.phase3.attach=true", "-Dselsarex.lean=false", "-Dselsarex.solo_purge_seconds=1");
        // Creation lines come before any tagging line, so the indices follow creation order: 0 is
        // the solo portal, 1 and 2 face each other, and 3 and 4 are the pair whose far chunk is
        // unloaded.
        List<String> ids = r.out.lines().filter(l -> l.startsWith("portal ")).map(l -> l.split(" ")[1]).toList();
        String arrow = " \u00e2\u2020' ";
        assertTrue(r.out.contains("portal " + ids.get(1) + " [I]" + arrow + "[M] (in minecraft:overworld)"), r.out);
        assertTrue(r.out.contains("portal " + ids.get(2) + " [I]" + arrow + "[S] (in minecraft:overworld)"), r.out);
        assertTrue(r.out.contains("portal " + ids.get(1) + " entered void [M]" + arrow + "[I] (in minecraft:overworld)"),
            r.out);
        assertTrue(r.out.contains("[BRIDGE-PURGE] discarding solo portal " + ids.get(0) + " after 1s of being unpaired"),
            r.out);
        String list = r.out.substring(r.out.lastIndexOf("> list"));
        assertFalse(list.contains(ids.get(0)), list);
        assertTrue(list.contains(ids.get(1)) && list.contains(ids.get(2)), list);
        // Its partner's chunk is unloaded, not gone: the pair is kept.
        assertTrue(list.contains(ids.get(3)), list);
    }
}

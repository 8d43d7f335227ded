/*
 * Runs the same script twice, with and without phase5.flywheel, and compares how many of the three
 * client levels Flywheel visualises.
 */
package com.selsarex.flywheel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import org.junit.jupiter.api.Test;

/** Flywheel visualises the portals mod's extra client levels only when the feature is on. */
class FlywheelJobTest {

    @Test
    void gateAdmitsEveryLoadedClientLevelOnlyWhenEnabled() {
        // Without the flag only 1 level counts. With it all 3 do, and admitting the first extra
        // level is logged.
        HostRun off = HostRun.run("tick\nframe");
        assertTrue(off.out.contains("flywheel visualises 1 of 3 client levels"), off.out);
        HostRun on = HostRun.run("tick\nframe", "-Dselsarex.phase5.flywheel=true");
        assertTrue(on.out.contains("[BRIDGE-FLYWHEEL] gate-widening confirmed working — first IPL level admitted to "
            + "Flywheel (ClientLevel)"), on.out);
        assertTrue(on.out.contains("flywheel visualises 3 of 3 client levels"), on.out);
    }
}

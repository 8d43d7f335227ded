package com.selsarex.crossing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import org.junit.jupiter.api.Test;

/** A plain entity going through a portal, run from the console. */
class EntityCrossingJobTest {

    @Test
    void anEntityGoesThroughKeepsItsVelocityAndIsNotSentAgainWithinTheCooldown() {
        // It arrives 2 blocks behind a second portal and crosses that one 10 ticks later.
        HostRun r = HostRun.run("""
            portal 20.5 65.5 10 overworld 40.5 65.5 10
            portal 0.5 65.5 10 overworld 20.5 65.5 8
            entity 0.5 65 9 0 0 0.2
            tick 8
            list
            tick 30
            list
            """, "-Dselsarex.physics_teleport=true");
        String pig = "pig " + r.out.lines().filter(l -> l.startsWith("spawned entity ")).findFirst().orElseThrow()
            .split(" ")[2];
        // Teleported on its 5th tick (its feet mapped through the portal), then 0.2 per tick on.
        assertTrue(r.out.contains(pig + " at 20.50 65.00 8.60 in minecraft:overworld"), r.out);
        assertTrue(r.out.contains(pig + " at 20.50 65.00 14.60 in minecraft:overworld"), r.out);
    }
}

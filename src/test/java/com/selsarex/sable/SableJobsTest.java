/*
 * Runs console scripts on a host process and asserts on what it prints. HostRun runs a script in
 * one shot, and HostSession keeps the host alive between sends. The scenarios cover a glued portal
 * attaching to a moving sub-level, attachments restored from saved data after a restart, detaching
 * when a portal or sub-level goes away, keeping an attachment through a chunk unload, mirror-mode
 * rotations, a queued impulse, and velocity carried through a portal. PAIR is the glued pair setup
 * shared by several tests, and each test replaces SPIN in it.
 */
package com.selsarex.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;
import com.selsarex.HostSession;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Portals riding sub-levels, run from the console. */
class SableJobsTest {

    private static final String ATTACH = "-Dselsarex.phase3.attach=true";
    private static final String NOT_LEAN = "-Dselsarex.lean=false";
    /** A glued portal on a sub-level moving +x 0.1/tick, and its partner 30 blocks east. */
    private static final String PAIR = """
        block 10 64 10 slime_block
        sublevel 8 63 8 12 66 12 0.1 0 0 SPIN
        portal 10.5 65 10.5 overworld 40.5 65 10.5
        portal 40.5 65 10.5 overworld 10.5 65 10.5 north
        tick 1
        """;

    /**
     * Reads the pair's generated name from the first attach line, from its label in the form
     * name-1. The test fails if no portal attached.
     */
    private static String pairName(String out) {
        Matcher m = Pattern.compile("attached portal \\S+ \\((\\w+)-1\\)").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void gluedPortalAttachesAndFollowsTheSubLevelAndAnUngluedOneDoesNot() {
        // SPIN becomes 2, so the sub-level also turns while it moves. The second sub-level, at x
        // 58 to 62, gets a portal with no glue block near it.
        HostRun r = HostRun.run(PAIR.replace("SPIN", "2") + """
            sublevel 58 63 8 62 66 12 0.1 0 0
            portal 60.5 65 10.5 overworld 0.5 65 0.5
            tick 20
            list
            """, ATTACH, NOT_LEAN);
        pairName(r.out);
        // Takes the third printed line that starts with "portal " and its second word. This relies
        // on the two pair portals' lines coming first, so the third line is the unglued portal's
        // UUID.
        String unglued = r.out.lines().filter(l -> l.startsWith("portal ")).toList().get(2).split(" ")[1];
        assertTrue(r.out.contains("portal " + unglued + " is inside sub-level "), r.out);
        assertTrue(r.out.contains("bbox but not glued to it; skipping"), r.out);
        // 21 ticks of 0.1 blocks and 2 degrees: origin, width axis and the partner's destination follow.
        assertTrue(r.out.contains("origin (12.52, 65.00, 10.56) W (0.77, 0.00, -0.64) H (0.00, 1.00, 0.00)"), r.out);
        // The partner's destination follows the carried portal's new origin.
        assertTrue(r.out.contains("-> minecraft:overworld (12.52, 65.00, 10.56)"), r.out);
        // The unglued portal stays where it was placed, even though its sub-level moves.
        assertTrue(r.out.contains("portal " + unglued + " origin (60.50, 65.00, 10.50)"), r.out);
    }

    @Test
    void attachmentsComeBackAfterRestartWithTheirPairNameAndKeepFollowing() throws Exception {
        // The glue goes before the restart, so only the saved data can attach the portal again.
        HostRun r = HostRun.run(PAIR.replace("SPIN", "") + """
            block 10 64 10 air
            restart
            tick 10
            list
            """, ATTACH, NOT_LEAN);
        String name = pairName(r.out);
        assertTrue(r.out.contains("[BRIDGE-P3-SAVE] restored 1 attachment(s) from world data"), r.out);
        // With SPIN removed there is no turn, and the portal is 1.0 block east of where it was
        // placed. The partner's destination matches, so the restored attachment kept moving it.
        assertTrue(r.out.contains("origin (11.50, 65.00, 10.50)"), r.out);
        assertTrue(r.out.contains("-> minecraft:overworld (11.50, 65.00, 10.50)"), r.out);
        // The test reads the saved data file as text and expects the pair name with suffix 1 in
        // it.
        String saved = Files.readString(r.dir.resolve("saves/world/data/selsarex_phase3.dat"));
        assertTrue(saved.contains("pairName:\"" + name + "\",pairSuffix:1"), saved);
    }

    @Test
    void discardedPortalsAndVanishedSubLevelsDetach() throws Exception {
        // A session keeps one host running across sends, so each step's output can be checked on
        // its own.
        try (HostSession s = new HostSession(ATTACH, NOT_LEAN)) {
            s.send("block 10 64 10 slime_block");
            s.send("block 40 64 10 honey_block");
            // Sub-level A stands still, and portal a sits on it glued by the honey block.
            String subA = s.id("sublevel 38 63 8 42 66 12");
            String a = s.id("portal 40.5 65 10.5 overworld 10.5 65 10.5 north");
            // The second sub-level moves +x 0.1 per tick and carries portal b over the slime
            // block.
            s.id("sublevel 8 63 8 12 66 12 0.1 0 0");
            String b = s.id("portal 10.5 65 10.5 overworld 40.5 65 10.5");
            String name = pairName(s.send("tick 1"));
            // Portal a was made first and is name-1 of the pair, so b is name-2.
            assertTrue(s.all.toString().contains("attached portal " + b + " (" + name + "-2)"), s.all.toString());

            // Removing a portal detaches it at once, without waiting for any sweep.
            assertTrue(s.send("remove " + b).contains(
                "portal " + b + " (" + name + "-2) DISCARDED \u2014 detached immediately"), s.all.toString());
            s.send("remove " + subA);
            // After 39 ticks without its sub-level nothing is reported missing yet. The 40th tick
            // reaches the limit and detaches portal a.
            assertFalse(s.send("tick 39").contains("missing"), s.all.toString());
            assertTrue(s.send("tick 1").contains("sub-level " + subA + " missing 40+ ticks; detaching portal " + a),
                s.all.toString());
        }
    }

    @Test
    void aPortalInAnUnloadedChunkKeepsItsAttachment() {
        // Three stale sweeps (every 200 ticks) pass while the chunk is unloaded; the client drops its copy too.
        HostRun r = HostRun.run("""
            block 10 64 10 slime_block
            sublevel 8 63 8 12 66 12
            portal 10.5 65 10.5 overworld 40.5 65 10.5
            tick 1
            chunk unload 10 10
            tick 650
            chunk load 10 10
            tick 1
            /iplsable status
            """, ATTACH, NOT_LEAN);
        String name = pairName(r.out);
        // Neither an immediate detach nor the stale sweep fires for the unloaded portal.
        assertFalse(r.out.contains("detached") || r.out.contains("stale-cleanup"), r.out);
        // After the chunk loads again, status still lists the portal under its label name-1.
        assertTrue(r.out.contains("[chat]   " + name + "-1 Portal  Sub  [Solo]"), r.out);
    }

    @Test
    void mirrorModeWritesMutuallyInverseRotationsEveryTick() {
        // The first sub-level turns 2 degrees per tick without moving. The partner faces east.
        HostRun r = HostRun.run("""
            block 10 64 10 slime_block
            block 40 64 10 honey_block
            sublevel 8 63 8 12 66 12 0 0 0 2
            sublevel 38 63 8 42 66 12
            portal 10.5 65 10.5 overworld 40.5 65 10.5
            portal 40.5 65 10.5 overworld 10.5 65 10.5 east
            tick 1
            list
            tick 45
            list
            """, ATTACH, NOT_LEAN, "-Dselsarex.mirror_mode=true", "-Dselsarex.mirror_mode.debug=true");
        // The debug line is logged once per pair per 100 ticks.
        assertEquals(1, r.out.split("0.7071, -?0.0000, 0.7071\\) \\(formula=SIMPLE\\)").length - 1, r.out);
        // Facing south and east: a quarter turn each way; once the spin lines them up, none.
        List<String> rotations = new ArrayList<>();
        // Keeps |y| and w from each printed rotation. The sign of y is dropped because the two
        // sides of a pair print opposite signs.
        Matcher m = Pattern.compile(" rot DQuaternion\\((-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+), (-?[\\d.]+)\\)").matcher(r.out);
        while (m.find()) rotations.add(Math.abs(Double.parseDouble(m.group(2))) + "/" + m.group(4));
        // Two quarter turns at the first list and two identities at the second, in print order.
        // Parsing and abs turn 0.0000 into 0.0, while w keeps its printed text.
        assertEquals(List.of("0.7071/0.7071", "0.7071/0.7071", "0.0/1.0000", "0.0/1.0000"), rotations, r.out);
        // Both +0.7071 and -0.7071 appear, so the two sides' rotations are inverses of each other.
        assertTrue(r.out.contains(", 0.7071, ") && r.out.contains(", -0.7071, "), "mutual inverses: " + r.out);
    }

    @Test
    void withoutBilateralOnlyAOneSidedPairIsMirroredFromEitherSide() throws Exception {
        // bilateral_only=false allows a pair with only one attached portal to be mirrored.
        try (HostSession s = new HostSession(ATTACH, NOT_LEAN, "-Dselsarex.mirror_mode=true",
                "-Dselsarex.mirror_mode.debug=true", "-Dselsarex.mirror_mode.bilateral_only=false")) {
            s.send("block 10 64 10 slime_block\nsublevel 8 63 8 12 66 12");
            String source = s.id("portal 10.5 65 10.5 overworld 40.5 65 10.5");
            // The unattached partner is given a lower UUID than the attached source.
            String partner;
            // Partners are created and removed until one gets a UUID lower than the source's, so
            // this covers the case where the unattached side sorts first.
            while (UUID.fromString(partner = s.id("portal 40.5 65 10.5 overworld 10.5 65 10.5 east"))
                    .compareTo(UUID.fromString(source)) > 0) {
                s.send("remove " + partner);
            }
            // Two ticks later the pair's log line names the attached source first.
            assertTrue(s.send("tick 2").contains("[BRIDGE-MIRROR] pair " + source + " <-> " + partner + " live rotR = "),
                s.all.toString());
        }
    }

    @Test
    void aQueuedImpulseChangesTheVelocityAtTheNextPrePhysicsTick() {
        // A stone block under the sub-level, with no portals. /flick 100000 is sent while looking
        // at the sub-level.
        HostRun r = HostRun.run("""
            block 10 64 10 stone
            sublevel 8 63 8 12 66 12
            look 10.5 65 10.5
            /flick 100000
            list
            tick 1
            list
            """);
        // The output is split at the echo of the tick command. Before it the velocity is still
        // zero, so the impulse waits for the next tick and is not applied at once.
        String before = r.out.substring(0, r.out.indexOf("> tick 1"));
        String after = r.out.substring(r.out.indexOf("> tick 1"));
        assertTrue(before.contains("vel (0.000, 0.000, 0.000) spin (0.000, 0.000, 0.000)"), r.out);
        assertTrue(after.contains("[BRIDGE-IMPULSE] applied 1 impulse(s) to sub " + r.uuid("sub-level")), r.out);
        assertTrue(after.contains(" vel (") && !after.contains("vel (0.000, 0.000, 0.000)"), r.out);
    }

    @Test
    void anEntityCrossingACarriedPortalGainsTheCarriersMotion() {
        String script = """
            block 10 64 10 slime_block
            sublevel 8 63 8 12 67 12 0.1 0 0
            portal 10.5 65.5 10 overworld 40.5 65.5 8
            portal 40.5 65.5 8 overworld 10.5 65.5 10 north
            entity 10.5 65 9 0 0 0.2
            tick 20
            list
            """;
        // The fifth slot is filled in separately for each run with the transfer mode.
        String[] flags = {ATTACH, NOT_LEAN, "-Dselsarex.physics_teleport=true", "-Dselsarex.velocity_transfer=true", ""};
        // The portal moves +x 0.1/tick; PROPER adds partner - portal velocity, LEGACY the portal's.
        flags[4] = "-Dselsarex.velocity_transfer.mode=proper";
        String proper = HostRun.run(script, flags).out;
        assertTrue(proper.contains(" at 38.60 65.00 11.00 in minecraft:overworld"), proper);
        flags[4] = "-Dselsarex.velocity_transfer.mode=legacy";
        String legacy = HostRun.run(script, flags).out;
        // The two modes land on opposite sides of x 40, at 38.6 and 41.4, with the same y and z.
        assertTrue(legacy.contains(" at 41.40 65.00 11.00 in minecraft:overworld"), legacy);
    }
}

/*
 * End-to-end tests that start the example host with phase 6 on, feed it console scripts, and
 * assert on the text it prints. HostRun.run takes a whole script and returns its output.
 * HostSession keeps one host alive so a later send can use ids read from an earlier reply. Portal,
 * contraption and entity UUIDs differ on every run, so each test pulls them out of the output with
 * find and the ID pattern before building the lines it expects.
 */
package com.selsarex.contraption;

import static com.selsarex.HostSession.find;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import com.selsarex.HostRun;
import com.selsarex.HostSession;

import org.junit.jupiter.api.Test;

/** The contraption jobs, run from the example host's console with phase 6 on. */
class ContraptionJobsTest {
    /**
     * Passed to every run in this class. Single tests add further -D flags only when they need
     * them.
     */
    private static final String P6 = "-Dselsarex.phase6.contraptions=true";
    /** Two portals leading to each other, each 0.5 in front of a block centre of the contraption assembled next. */
    private static final String PAIR = """
        portal 11.5 65.5 1.0 minecraft:overworld 21.5 65.5 1.0
        portal 21.5 65.5 1.0 minecraft:overworld 11.5 65.5 1.0
        contraption 10 64 0 3 3 1
        """;
    /**
     * A dashed 36-character lowercase hex UUID, in one capture group so find returns just the id.
     */
    private static final String ID = "([0-9a-f-]{36})";

    @Test
    void placePortalOnLookedAtContraption() {
        // The first command runs before any contraption exists and fails with the red
        // line-of-sight message. After a 3x3x3 contraption is added and the player looks at its
        // face, the same command places the portal.
        HostRun r = HostRun.run("""
            /iplsable portal-on-contraption minecraft:the_nether 0 70 0
            contraption 10 64 0 3 3 3
            tp 0 65 1.5
            look 11.5 65.5 1.5
            /iplsable portal-on-contraption minecraft:the_nether 0 70 0
            """, P6);
        String c = r.uuid("contraption");
        assertTrue(r.out.contains("[chat] [red] No Create contraption in line of sight (within 32 blocks)."), r.out);
        // The reported point has x 10.0, on the contraption's x=10 face that the eye at x 0 was
        // looking at.
        assertTrue(r.out.contains("[chat] Placed portal on contraption " + c
            + " at (10.0, 65.7, 1.5) -> minecraft:the_nether (0.0, 70.0, 0.0)"), r.out);
        // The log names the new portal with suffix 1, marking it as the first side of its pair.
        assertTrue(r.out.matches("(?s).*attached portal " + ID + " to contraption " + c + " as \\w+-1 .*"), r.out);
    }

    @Test
    void portalNearCapturedBlockIsAbsorbedOnNextTick() {
        // Both portals lie beside the 3x3x1 contraption spawned after them. The near one, at z
        // 1.04, is 0.54 from the centre (10.5, 65.5, 0.5) of a captured block. The far one is
        // about 0.56 from the centre (12.5, 65.5, 0.5) and is expected to stay unabsorbed.
        HostRun r = HostRun.run("""
            portal 10.5 65.5 1.04 minecraft:the_nether 0 70 0
            portal 12.5 65.5 -0.06 minecraft:the_nether 0 70 0
            contraption 10 64 0 3 3 1
            tick
            """, P6);
        String near = r.uuid("portal");
        String far = find(r.out, "portal " + ID + " at \\(12.50");
        String c = r.uuid("contraption");
        // Only output after the tick command is searched, so the absorb is shown to happen on that
        // tick and not when the contraption spawns.
        String ticked = r.out.substring(r.out.indexOf("> tick"));
        // BlockPos{x=0, y=1, z=0} is relative to the anchor (10, 64, 0). It is the block whose
        // centre (10.5, 65.5, 0.5) lies 0.54 from the portal at z 1.04.
        assertTrue(ticked.contains("absorbed portal " + near + " [?] -> [C] (within 0.540 blocks of captured block "
            + "BlockPos{x=0, y=1, z=0})"), r.out);
        assertTrue(ticked.contains("auto-attach scan for contraption " + c + ": attached 1, skipped-by-phase3 0"), r.out);
        assertFalse(r.out.contains("absorbed portal " + far), r.out);
    }

    @Test
    void attachedPortalFollowsAndKeepsLastGoodPose() {
        // A portal is placed on each contraption by standing at z 6 and looking at its z=0 face.
        HostRun r = HostRun.run("""
            contraption 10 64 0 3 3 1 0.1 0 0 5
            contraption 30 64 0 3 3 1 0 0 0 3e38
            tp 11.5 65 6
            look 11.5 65.5 0
            /iplsable portal-on-contraption minecraft:the_nether 0 70 0
            tp 31.5 65 6
            look 31.5 65.5 0
            /iplsable portal-on-contraption minecraft:the_nether 0 70 0
            tick
            list
            tick 2
            list
            """, P6);
        String turning = find(r.out, "attached portal " + ID);
        // Searching from "> tp 31.5" on skips the first attachment line, so this is the id of the
        // second contraption's portal.
        String overflowing = find(r.out.substring(r.out.indexOf("> tp 31.5")), "attached portal " + ID);
        // Splitting on "> list\n" gives lists[1] after one tick and lists[2] after three ticks in
        // all.
        String[] lists = r.out.split("> list\n");
        assertTrue(lists[2].contains("portal " + turning + " origin (12.02, 65.70, 0.63) W (0.97, -0.00, -0.26) H (0.00, 1.00, 0.00)"),
            lists[2]);
        // The second contraption's turn overflows to NaN on the second tick: the portal keeps its first-tick pose.
        String kept = "portal " + overflowing + " origin (28.43, 65.70, 0.94) W (-0.41, -0.00, 0.91) H (0.00, 1.00, 0.00)";
        // lists[2] shows " yaw NaN ", so the contraption itself went non-finite, while the portal
        // line is the same in both lists.
        assertTrue(lists[1].contains(kept) && lists[2].contains(kept) && lists[2].contains(" yaw NaN "), lists[2]);
    }

    @Test
    void portalOppositeAnAttachedPartnerTakesItsName() {
        // The contraption at x 20 covers the partner portal at 21.5, so both sides attach on the
        // same tick.
        HostRun r = HostRun.run(PAIR + "contraption 20 64 0 3 3 1\ntick\n/iplsable list-portals contraption", P6);
        // The capture group takes the pair name written before "-1" for the first portal.
        String name = find(r.out, "attached portal " + r.uuid("portal") + " to contraption \\S+ as (\\w+)-1 ");
        String b = find(r.out, "portal " + ID + " at \\(21.50");
        // The partner takes that same name with suffix 2.
        assertTrue(r.out.matches("(?s).*attached portal " + b + " to contraption \\S+ as " + name + "-2 .*"), r.out);
        // Origins print as whole block positions, so (11.5, 65.5, 1.0) shows as (12, 66, 1).
        assertTrue(r.out.contains("[chat]   " + name + "  [OW](12, 66, 1) ↔ [OW](22, 66, 1)"), r.out);
    }

    @Test
    void attachmentsComeBackAfterRestartWithNamesBackfilled() throws Exception {
        // The second contraption is a moving one. Its portal's pose is compared after the restart
        // and two further ticks.
        HostRun r = HostRun.run(PAIR + "contraption 20 64 0 3 3 1 0 0 0.05\ntick\nrestart\ntick 2\nlist", P6);
        String moving = find(r.out, "portal " + ID + " at \\(21.50");
        // Both sides are persisted before the restart.
        assertTrue(r.out.contains("[BRIDGE-P6-SAVE] persisted 2 attachment(s)"), r.out);
        String after = r.out.substring(r.out.indexOf("> restart"));
        assertTrue(after.contains("[BRIDGE-P6-SAVE] restored 2 attachment(s)"), after);
        // The portal's z has moved from 1.0 to 1.10, so the restored attachment keeps following
        // its contraption after the restart.
        assertTrue(after.contains("portal " + moving + " origin (21.50, 65.50, 1.10)"), after);

        // Entries saved without pair names (as older versions wrote them) get names on the next start.
        Path data = r.dir.resolve("saves/world/data/selsarex_phase6.dat");
        // Strips pairName and pairSuffix from every saved entry, leaving nameless entries. The
        // pattern expects a single-digit suffix.
        Files.writeString(data, Files.readString(data).replaceAll(",pairName:\"\\w+\",pairSuffix:\\d", ""));
        // Runs again in the same game folder with an empty script, so only startup and loading
        // happen.
        HostRun again = HostRun.run(r.dir, "", P6);
        assertTrue(again.out.contains("[BRIDGE-P6] backfilled pair names on 2 legacy attachment(s)"), again.out);
        String saved = Files.readString(data);
        // The backfill gives both sides one name, with suffixes 1 and 2.
        String name = find(saved, "pairName:\"(\\w+)\",pairSuffix:1");
        assertTrue(saved.contains("pairName:\"" + name + "\",pairSuffix:2"), saved);
    }

    @Test
    void removalReasonDecidesDetach() throws Exception {
        // One host stays up across both sends, so ids read from the first reply are valid in the
        // second.
        try (HostSession h = new HostSession(P6)) {
            String made = h.send("""
                portal 11.5 65.5 1.0 minecraft:the_nether 0 70 0
                portal 12.5 65.5 1.0 minecraft:the_nether 0 70 0
                portal 21.5 65.5 1.0 minecraft:the_nether 0 70 0
                contraption 10 64 0 3 3 1
                contraption 20 64 0 3 3 1
                tick
                """);
            String kept = find(made, "portal " + ID + " at \\(11.50");
            String killed = find(made, "portal " + ID + " at \\(12.50");
            String onGone = find(made, "portal " + ID + " at \\(21.50");
            // The two contraptions are told apart by the x of their anchors in the spawn log.
            String unloaded = find(made, "contraption " + ID + " anchored at \\(10.00");
            String gone = find(made, "contraption " + ID + " anchored at \\(20.00");
            // The tick lets the client discard its copies too.
            String out = h.send("remove " + unloaded + " unloaded_to_chunk\nremove " + killed + " killed\nremove " + gone
                + "\ntick\n/iplsable detach " + kept + "\n/iplsable detach " + onGone);
            // The reason decides the outcome. unloaded_to_chunk removes nothing, so kept still has
            // an attachment to detach by hand. killed detaches only that portal. A bare remove
            // logs DISCARDED and detaches every portal on the contraption, so onGone has no
            // attachment left.
            assertFalse(out.contains("contraption " + unloaded + " removed"), out);
            assertTrue(out.contains("[BRIDGE-P6] portal " + killed + " removed (KILLED); detached"), out);
            assertTrue(out.contains("[BRIDGE-P6] contraption " + gone + " removed (DISCARDED); detached 1 portal(s)"), out);
            assertTrue(out.contains("[chat] detached portal " + kept + " from Create contraption"), out);
            assertTrue(out.contains("[chat] [red] no attachment for portal " + onGone), out);
        }
    }

    @Test
    void crossingAPortalOnAMovingContraptionAddsItsVelocity() {
        // The portal is on a contraption moving along x. The pig spawns on the contraption's side
        // of the portal plane z 1.0 and moves +z toward it.
        HostRun r = HostRun.run("""
            portal 11.5 65.5 1.0 minecraft:the_nether 0 70 0
            contraption 10 64 0 3 3 1 0.1 0 0
            tick
            entity 11.8 65 0.3 0 0 0.2
            tick 4
            list
            tick
            list
            """, P6, "-Dselsarex.velocity_transfer=true", "-Dselsarex.physics_teleport=true");
        String pig = find(r.out, "spawned entity " + ID);
        String[] lists = r.out.split("> list\n");
        // A tick later z goes from 0.10 to 0.30, the pig's own 0.2 per tick. x goes from 0.00 to
        // -2.00: the portal's 0.1 per tick times 20 gives 2 per second, subtracted once.
        assertTrue(lists[1].contains("pig " + pig + " at 0.00 69.50 0.10 in minecraft:the_nether"), lists[1]);
        // PROPER mode: the still partner minus the portal's velocity, which portalWorldVelocity gives per second (x20).
        assertTrue(lists[2].contains("pig " + pig + " at -2.00 69.50 0.30 in minecraft:the_nether"), lists[2]);
    }

    @Test
    void clientPortalFollowsContraptionPerFrame() {
        // fluid_tracking is turned on so the client is sent the attachment and moves its own copy
        // of the portal.
        HostRun r = HostRun.run("""
            contraption 10 64 0 3 3 1 0.1 0 0 5
            tp 11.5 65 6
            look 11.5 65.5 0
            /iplsable portal-on-contraption minecraft:the_nether 0 70 0
            tick 3
            frame
            """, P6, "-Dselsarex.fluid_tracking=true");
        String c = r.uuid("contraption");
        String p = find(r.out, "attached portal " + ID);
        // The client must have received the attach before it can move the portal between ticks.
        assertTrue(r.out.contains("[BRIDGE-P6-FLUID] client received attach: portal=" + p + " contraption=" + c), r.out);
        // Halfway between the second and third tick poses (server: (12.02, 65.70, 0.63) after the third).
        assertTrue(r.out.contains("client portal " + p + " origin (11.942, 65.696, 0.700)"), r.out);
    }

    @Test
    void commandsSeeContraptionPortals() throws Exception {
        // Pair names are drawn at random and may repeat; the lists group by name, so a run whose three names are not
        // all different starts again.
        for (;;) try (HostSession h = new HostSession(P6)) {
            // solo leads to x 21.5, where the second contraption sits but no portal exists yet. m
            // and r lead to two unrelated points and are linked to each other later.
            String made = h.send("""
                portal 11.5 65.5 1.0 minecraft:overworld 21.5 65.5 1.0
                portal 12.5 65.5 1.0 minecraft:overworld 0 80 0
                portal 22.5 65.5 1.0 minecraft:overworld 0 80 5
                contraption 10 64 0 3 3 1
                contraption 20 64 0 3 3 1
                tick
                """);
            // Counts the distinct names on the "-1" lines. Fewer than 3 means one repeated, so
            // continue closes this session through try-with-resources and starts a fresh host.
            if (Pattern.compile(" as (\\w+)-1 ").matcher(made).results().map(x -> x.group(1)).distinct().count() < 3) continue;
            String solo = find(made, "portal " + ID + " at \\(11.50");
            String m = find(made, "portal " + ID + " at \\(12.50");
            String r = find(made, "portal " + ID + " at \\(22.50");
            String there = find(made, "contraption " + ID + " anchored at \\(20.00");
            String name = find(made, "attached portal " + solo + " to contraption \\S+ as (\\w+)-1 ");
            // solo's destination lies on the second contraption, so the regenerated partner
            // attaches there under solo's name with suffix 2.
            String regen = h.send("/iplsable regenerate " + solo);
            String partner = find(regen, "attached portal " + ID + " to contraption " + there + " as " + name + "-2 ");
            // Chat shortens both ids to their first 8 characters.
            assertTrue(regen.contains("[chat] Regenerated partner " + partner.substring(0, 8) + " for " + solo.substring(0, 8)
                + " \u00e2\u2020' Contraption (Phase 6)"), regen);
            // Linking m and r makes a third pair, so the list that follows shows 3.
            String out = h.send("/iplsable link " + m + " " + r + "\n/iplsable list-portals contraption\n/iplsable summary");
            assertTrue(out.contains("[chat] Linked " + m.substring(0, 8)), out);
            assertTrue(out.contains("[chat] --- portals [C] (3 pairs) ---"), out);
            assertTrue(out.contains("[chat]   " + name + "  [OW](12, 66, 1) ↔ [OW](22, 66, 1)"), out);
            // The m–r line is matched without its name, because that name is random.
            assertTrue(out.contains("  [OW](13, 66, 1) ↔ [OW](23, 66, 1)"), out);
            // Four portals sit on contraptions (solo, its new partner, m and r), forming 3 pairs
            // on 2 contraptions.
            assertTrue(out.contains("[chat]   Create Contraption: 4  |  Pairs: 3  |  contraptions: 2"), out);
            return;
        }
    }
}

/*
 * Runs console scripts through HostRun.run, which places blocks, sub-levels and portals, ticks,
 * moves the player and clicks with a held wand, with system-property flags switching features on.
 * Each test then asserts on the printed action bar, chat, tooltip and render-pass lines, and on
 * the debug-mark log written under the run's directory. Most tests start from PAIR, so the player
 * already faces one side of a glued pair of portals whose two sides sit on two separate
 * sub-levels.
 */
package com.selsarex.wand;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The four wands, held and clicked in the example host as a person does. */
class WandJobsTest {

    /** A glued pair (auto-attached with -Dselsarex.phase3.attach=true), the player 3.5 blocks in front of one side. */
    private static final String PAIR = """
        block 100 60 100 stone
        block 101 62 103 slime_block
        block 120 60 100 stone
        block 121 62 103 slime_block
        sublevel 100 60 100 102 64 103
        sublevel 120 60 100 122 64 103
        portal 101 63.5 103 minecraft:overworld 121 63.5 103 north
        portal 121 63.5 103 minecraft:overworld 101 63.5 103 north
        tick 12
        tp 101 63 99.5
        look 101 64 103
        """;

    /** Non-ASCII in the mod's texts (arrows, dashes) prints as the console's charset allows: regexes use \\S there. */
    private static void has(HostRun r, String regex) {
        // MULTILINE makes ^ and $ match at each output line, so a pattern can anchor to the start
        // of one printed line; find() lets the match sit anywhere, and a failure prints the whole
        // output.
        assertTrue(Pattern.compile(regex, Pattern.MULTILINE).matcher(r.out).find(), regex + "\n" + r.out);
    }

    @Test
    void sneakClicksCycleTheWandExceptPairWandOnAPortal() {
        // With sneak on, the four uses aim at empty air; the attack and the next use aim at the
        // plain entity; the final use aims at the portal placed three blocks east of it.
        HostRun r = HostRun.run("""
            entity 0.5 64 3
            portal 3.5 65.5 3 minecraft:overworld 50 65 50 north
            tick
            hold selsarex:portal_pair_wand
            sneak on
            look 0.5 64 -5
            use
            use
            use
            use
            look 0.5 64.5 3
            attack
            hold selsarex:portal_pair_wand
            use
            hold selsarex:portal_pair_wand
            look 3.5 65.5 3
            use
            tooltip
            """);
        // Each sneaking use on air moves the held wand one step through pair, detach, inspector,
        // debug and back to pair; the first use also reports that there are no pins to clear
        // before it switches.
        has(r, "> use\n\\[action bar\\] \\[Pair Wand\\] no pins to clear\n\\[action bar\\] Wand mode \\S+ Detach Wand\nclicked air\n"
            + "> use\n\\[action bar\\] Wand mode \\S+ Inspector Wand\nclicked air\n"
            + "> use\n\\[action bar\\] Wand mode \\S+ Debug Wand\nclicked air\n"
            + "> use\n\\[action bar\\] Wand mode \\S+ Pair Wand\nclicked air\n");
        // A sneaking attack on the plain entity also advances the cycle, here from pair to detach.
        has(r, "> attack\n\\[action bar\\] Wand mode \\S+ Detach Wand\n");
        // A sneaking use of the pair wand on an entity that is not a portal prints the pair wand's
        // hint and still switches to detach.
        has(r, "target a portal entity to pin/unpin \\(or sneak\\+click to link\\)\n\\[action bar\\] Wand mode \\S+ Detach Wand");
        // On a portal the sneaking use primes a link instead, showing an eight-character word, and
        // leaves the pair wand in hand, which the tooltip check confirms.
        has(r, "\\[Pair Wand\\] primed \\w{8} \\S+ sneak\\+click another portal to link\nclicked Portal");
        assertTrue(r.out.contains("[tooltip] 1 selsarex:portal_pair_wand"), r.out);
    }

    @Test
    void detachWandDetachesPairsAndContraptionPortalsAndHintsOtherwise() {
        // The first two uses hit the PAIR portal; a portal is then put on a contraption by
        // command, and the last three uses aim at a plain entity, a stone block and empty air.
        HostRun r = HostRun.run(PAIR + """
            hold selsarex:portal_detach_wand
            use
            use
            contraption 0 64 6 3 3 1
            entity 5.5 64 3
            block 4 64 1 stone
            tick
            tp 1.5 64 3
            look 1.5 65.5 6
            /iplsable portal-on-contraption minecraft:overworld 50 64 50
            tick
            use
            look 5.5 64.5 3
            use
            look 4.5 64.5 1.5
            use
            look 1.5 64 -5
            use
            """, "-Dselsarex.phase3.attach=true", "-Dselsarex.phase6.contraptions=true");
        // One use detaches both sides of the glued pair at once, so the second use on the same
        // portal only gets the not-attached notice.
        has(r, "^\\[chat\\] Detached pair \\w+ \\(2 portals\\)\n");
        assertTrue(r.out.contains("[action bar] Not attached to any carrier."), r.out);
        // The portal placed on the contraption by the /iplsable command is freed by the third use.
        assertTrue(r.out.contains("[action bar] Detached from contraption."), r.out);
        // Each target that is not a portal gets its own hint: a plain entity, a block, and empty
        // air.
        has(r, "\\[Detach Wand\\] not a portal entity \\S+ target a portal to use this wand");
        has(r, "\\[Detach Wand\\] block-target ignored \\S+ right-click a portal entity");
        assertTrue(r.out.contains("[action bar] [Detach Wand] right-click on a portal entity to use\nclicked air"), r.out);
    }

    @Test
    void inspectorWandReportsAttachedAndSoloPortals() {
        // The first use inspects the PAIR portal; the second inspects a lone, unattached portal
        // whose destination has no partner.
        HostRun r = HostRun.run(PAIR + """
            hold selsarex:portal_inspector_wand
            use
            portal 0.5 65.5 3 minecraft:overworld 50 65 50 north
            tick
            tp 0.5 64 0
            look 0.5 65.5 3
            use
            """, "-Dselsarex.phase3.attach=true");
        // The back-reference \1 holds the pair name caught after [S], so the report must name the
        // same pair for the pair line, this side and the other side; the other side is reported on
        // a different sub-level because PAIR makes one sub-level per portal.
        has(r, "\\[S\\] (\\w+)-[12] [\\s\\S]*Location: \\(101.00, 63.50, 103.00\\) in minecraft:overworld\n[\\s\\S]*"
            + "Destination: \\(121.00, 63.50, 103.00\\) in minecraft:overworld\n[\\s\\S]*Attached to sub-level \\w{8}\n[\\s\\S]*"
            + "Pair: \\1\n\\[chat\\]   This side: \\1-[12]\n\\[chat\\]   Other side: \\1-[12] \\(different sub-level \\w{8}\\)");
        assertTrue(r.out.contains("[chat] (this portal is not attached to any carrier)"), r.out);
        assertTrue(r.out.contains("[chat] [SOLO] no return-pointing partner at destination"), r.out);
        // The lone portal's report suggests a regenerate command with a 36-character UUID.
        has(r, "\\[chat\\]   Try: /iplsable regenerate [0-9a-f-]{36} ");
    }

    @Test
    void debugWandLogsMarksFramesAndClears() throws Exception {
        // The uses go mark, unmark, mark again, then one click at empty air, with a frame and a
        // tooltip after the first mark and a tooltip at the end.
        HostRun r = HostRun.run(PAIR + """
            hold selsarex:portal_debug_wand
            use
            tick
            frame
            tooltip
            use
            use
            look 101 64 90
            use
            tooltip
            """, "-Dselsarex.phase3.attach=true", "-Dselsarex.fluid_tracking=true");
        // The first use marks the PAIR portal as #1 and names it in chat by pair label and side.
        has(r, "^\\[action bar\\] debug-marked #1 \\(\\+ sub-level\\)\n\\[chat\\] Debug-marked mark #1 \\w+-[12] ");
        // The next frame draws the mark as lines with one label.
        has(r, "^main pass: debug mark: \\d+ vertices in lines, 1 labels \\[BUG #1\\]$");
        assertTrue(r.out.contains("[tooltip]   Marks active "), r.out);
        assertTrue(r.out.contains("[action bar] unmarked #1\n"), r.out);
        assertTrue(r.out.contains("[action bar] debug-marked #2 (+ sub-level)\n"), r.out);
        assertTrue(r.out.contains("[action bar] cleared 2 debug mark(s)\n"), r.out);
        // Searching from the last "> tooltip" skips the first tooltip, so only the one after the
        // air click must lack the active-marks line.
        assertFalse(r.out.substring(r.out.lastIndexOf("> tooltip")).contains("Marks active"), r.out);
        // This hint appears because PAIR attaches the two sides to different sub-levels.
        has(r, "^\\[chat\\]   - Sides are attached to different sub-levels");
        // The server side also writes a long report to this file under the run's directory, naming
        // the marking player and giving hints and the return-pointing check.
        String log = Files.readString(r.dir.resolve("logs/iplsable-debug-marks.log"));
        for (String part : new String[] {"Marked by: Dev", "DIAGNOSIS HINTS", "Points back at this  : yes"}) {
            assertTrue(log.contains(part), part + "\n" + log);
        }
        assertTrue(log.contains("debug-wand mark #3"), log);
    }

    @Test
    void debugWandCompactModeWritesOneLine() throws Exception {
        // A lone, unattached portal is marked once with compact logging switched on.
        HostRun r = HostRun.run("""
            portal 0.5 65.5 3 minecraft:overworld 50 65 50 north
            tick
            hold selsarex:portal_debug_wand
            look 0.5 65.5 3
            use
            """, "-Dselsarex.debug_mark.compact=true");
        String log = Files.readString(r.dir.resolve("logs/iplsable-debug-marks.log"));
        // String.matches must cover the whole file, so the log holds exactly this one timestamped
        // line and a blank line after it.
        assertTrue(log.matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] mark #1 \\[\\?\\] \\[SOLO\\] \\(unattached\\)"
            + " @ \\(0.50, 65.50, 3.00\\) in minecraft:overworld\n\n"), log);
        // Chat echoes the same compact line under the mark notice.
        has(r, "\\[chat\\] Debug-marked mark #1 \\(unattached\\) \\[SOLO\\] .*\n\\[chat\\]   \\[\\d{4}-.* mark #1 ");
    }

    @Test
    void pairWandPinsClearsAndLinksTwoPortals() {
        // Plain uses pin the PAIR pair, draw it from afar, clear the pins at air, pin by clicking
        // a sub-level block, unpin at the portal and try a rising sub-level that has no portals;
        // then two sneaking uses link two lone portals.
        HostRun r = HostRun.run(PAIR + """
            hold selsarex:portal_pair_wand
            use
            tooltip
            tp 101 63 80
            tick
            frame
            look 101 64 60
            use
            tick
            frame
            tp 101 63 99.5
            look 100.5 60.5 100
            use
            look 101 64 103
            use
            block 10 64 10 stone
            block 12 64 10 stone
            sublevel 10 64 10 12 64 10 0 0.4 0
            tick 5
            tp 14.5 62 10.5
            look 12.9 65.9 10.5
            use
            portal 0.5 65.5 3 minecraft:overworld 50 65 50 north
            portal 3.5 65.5 3 minecraft:overworld 60 65 60 north
            tick
            tp 0.5 64 0
            sneak on
            look 0.5 65.5 3
            use
            look 3.5 65.5 3
            use
            list
            tooltip
            """, "-Dselsarex.phase3.attach=true", "-Dselsarex.fluid_tracking=true");
        has(r, "> use\n\\[action bar\\] Pair pinned\n");
        // Pinning one side pins its partner too, so the tooltip counts two portals in one pair.
        has(r, "\\[tooltip\\]   Pins: 2 portal\\(s\\) across 1 pair\\(s\\)\n\\[tooltip\\]     \\w+\n");
        // Even from the far spot the glue overlay draws both pinned sides, each with its label.
        has(r, "> frame\n.*\nmain pass: glue overlay: \\d+ vertices in lines, 2 labels \\[\\w+-[12], \\w+-[12]\\]\n");
        // A use on empty air clears both pins, and the following frame draws nothing.
        has(r, "\\[Pair Wand\\] cleared 2 pin\\(s\\)\n[\\s\\S]*?> frame\n.*\nmain pass: nothing drawn\n");
        // Clicking a block of the first sub-level pins the one portal attached to it.
        assertTrue(r.out.contains("[action bar] [Pair Wand] pinned 1 portal(s) on this sub-level"), r.out);
        assertTrue(r.out.contains("[action bar] Pair unpinned"), r.out);
        // A rising sub-level's drawn bottom face (y 65.8 in this frame; 66.0 at the tick), away from its origin.
        has(r, "\\[action bar\\] \\[Pair Wand\\] no Phase3 portals attached to this sub-level\nclicked block .* "
            + "face down at 12.97 65.80 10.50\n");
        // The two sneaking uses link the lone portals: each gets the other's origin as its
        // destination, as the list shows.
        has(r, "^\\[chat\\] Linked \\w{8} ");
        has(r, "origin \\(0.50, 65.50, 3.00\\) .* -> minecraft:overworld \\(3.50, 65.50, 3.00\\)\n");
        has(r, "origin \\(3.50, 65.50, 3.00\\) .* -> minecraft:overworld \\(0.50, 65.50, 3.00\\)\n");
        assertTrue(r.out.contains("[tooltip] 1 selsarex:portal_pair_wand (durability 3/4)"), r.out);
    }
}

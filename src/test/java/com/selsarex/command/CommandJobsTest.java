/*
 * Exercises each /iplsable subcommand and /flick through the host console, either as one HostRun
 * script or as a HostSession that reads back random UUIDs and pair names before typing more lines.
 * Most tests build two ships from SHIPS and place ON_A first, then check chat, console and log
 * text, including one mistaken input per command, and some read the files left in the game folder.
 */
package com.selsarex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import com.selsarex.HostRun;
import com.selsarex.HostSession;
import org.junit.jupiter.api.Test;

/** The /iplsable and /flick jobs, typed in the host's console as a person does (each once with a mistake). */
class CommandJobsTest {

    /** Ship A over 0 80 0..4 83 4 (the player stands in it, looking south), ship B over 0 88 20..4 92 24. */
    private static final String SHIPS = """
        block 0 80 0 stone
        sublevel 0 80 0 4 83 4
        block 0 88 20 stone
        sublevel 0 88 20 4 92 24
        tp 2 81 2
        look 2 81 10
        """;
    /** A portal on ship A leading into ship B: solo until its partner is regenerated. */
    private static final String ON_A = "/iplsable portal-on-airship minecraft:overworld 2 90 22\n";
    /**
     * Group 1 is the pair name without its side suffix, so for a line ending '(Abc-1)' it is
     * 'Abc'; tests append -1 or -2 to address a side.
     */
    private static final String NAME = "manually attached portal \\S+ \\((\\w+)-1\\)";
    private static final String PORTAL = "manually attached portal (\\S+)";

    @Test
    void portalOnAirship() {
        // ON_A runs before SHIPS, while the player is not yet on ship A, so the first placement
        // fails; y 3000 then trips the range check, and only the nether placement succeeds.
        HostRun r = HostRun.run(ON_A + SHIPS + """
            /iplsable portal-on-airship minecraft:overworld 2 3000 22
            /iplsable portal-on-airship minecraft:the_nether 10 70 10
            """);
        assertTrue(r.out.contains("[chat] [red] You are not currently inside a Sable sub-level. Stand on the airship and try again."), r.out);
        assertTrue(r.out.contains("[chat] [red] destPos.y is out of range (3000.0); must be between -2048 and 2048"), r.out);
        // r.uuid takes the first 'sub-level ' line, ship A, the ship the player stands on; the
        // exact coordinates follow from the fixed tp and look in SHIPS.
        assertTrue(r.out.contains("[chat] Placed portal on sub-level " + r.uuid("sub-level") + " at (2.0, 82.22305671911893, "
            + "3.9602132849811165) -> minecraft:the_nether (10.0, 70.0, 10.0)"), r.out);
    }

    @Test
    void createOnSurface() {
        // Looking away toward z -30 there is no ship in sight, so the first create-on-surface
        // fails; looking back at ship A it succeeds, and list shows the portal's axes and 2 by 3
        // size.
        HostRun r = HostRun.run(SHIPS + """
            tp 2 81 -10
            look 2 81 -30
            /iplsable create-on-surface minecraft:overworld 20 70 20
            look 2 81.5 2
            /iplsable create-on-surface minecraft:overworld 20 70 20
            list
            """);
        assertTrue(r.out.contains("[chat] [red] No Sable sub-level in line of sight (within 32 blocks)."), r.out);
        assertTrue(r.out.contains("[chat] Created portal on sub-level " + r.uuid("sub-level") + " at (2.0, 81.68666660788294, -0.05)"
            + " (aligned to sub-level orientation) -> minecraft:overworld (20.0, 70.0, 20.0)"), r.out);
        assertTrue(r.out.contains("origin (2.00, 81.69, -0.05) W (-1.00, 0.00, 0.00) H (0.00, 1.00, 0.00) 2.0x3.0"), r.out);
    }

    @Test
    void statusAndLists() throws Exception {
        try (HostSession s = new HostSession()) {
            String placed = s.send(SHIPS + ON_A);
            String name = HostSession.find(placed, NAME);
            // Right after placement the portal has no partner, so status tags it [Solo] and prints
            // its clickable debug-pose action as '[label] -> command'.
            String status = s.send("/iplsable status");
            assertTrue(status.contains("[chat]   " + name + "-1 Portal  Sub  [Solo]\n  [" + name + "-1 Portal] -> /iplsable debug-pose "
                + name + "-1"), status);
            // regenerate adds side -2 on ship B, and the extra portal at 30 65 30 leads to a spot
            // with no portal, making it the only solo one for the later checks.
            s.send("/iplsable regenerate " + HostSession.find(placed, PORTAL) + "\nportal 30 65 30 overworld 60 65 60");
            // Two pairs the summary keeps: a return portal 1.6 blocks (two cells) from the destination, and one
            // whose chunk is unloaded.
            s.send("""
                block 40 64 40 stone
                block 50 64 52 stone
                block 70 64 0 stone
                portal 40 65 40 overworld 50 65 50.9
                portal 50 65 52.5 overworld 40 65 40 north
                portal 70 65 0 overworld 170 65 0
                portal 170 65 0 overworld 70 65 0 north
                chunk unload 170 0
                """);
            // The pair name is looked up in lower case and the asserts still expect a match;
            // 'console iplsable status' runs from the server console, as the [console] prefix
            // shows.
            String out = s.send("/iplsable list-pairs\n/iplsable lookup-pair " + name.toLowerCase() + "\n/iplsable lookup-pair Nobody\n"
                + "/iplsable list-portals solo\n/iplsable list-portals s\n/iplsable list-portals bogus\n/iplsable summary\n"
                + "list\nconsole iplsable status");
            assertTrue(out.contains("[chat] [iplsable] 1 pair name(s) across 2 attachment(s):\n[chat]   " + name + ": 2 side(s) ["
                + name + "-1, " + name + "-2]"), out);
            assertTrue(out.contains("[chat] [iplsable] pair '" + name + "': 2 side(s)"), out);
            assertTrue(out.contains("[chat] [red] no attachments with pair name 'Nobody'"), out);
            assertTrue(out.contains("[chat] --- portals [SOLO] (1 pair) ---\n[chat]   (unnamed)  [OW](30, 65, 30) ↔ [--](no partner)"), out);
            assertTrue(out.contains("[chat]   " + name + "  [OW](2, 82, 4) ↔ [OW](2, 90, 22)"), out);
            assertTrue(out.contains("[chat] [red] unknown category 'bogus' \u00e2\u20ac\u201d use main / sublevel / contraption / "
                + "independent / solo"), out);
            assertTrue(out.contains("[chat]   Sublevel(Sable):    2  |  Pairs: 1  |  sub-levels   : 2\n"
                + "  [2] -> /iplsable list-portals sublevel"), out);
            assertTrue(out.contains("[chat]   Independent:        0  |"), out);
            String list = out.substring(out.indexOf("> list"));
            // Only the unpaired portal is purged; the near-miss return portal and the pair across
            // the unloaded chunk remain.
            assertFalse(list.contains("(30.00, 65.00, 30.00)"), "the solo portal is purged:\n" + out);
            assertTrue(list.contains("origin (40.00, 65.00, 40.00)") && list.contains("origin (70.00, 65.00, 0.00)"), list);
            assertTrue(out.contains("[console]   " + name + "-1 Portal  Sub"), out);
        }
    }

    @Test
    void detach() throws Exception {
        try (HostSession s = new HostSession()) {
            String a = s.send(SHIPS + ON_A);
            // Turning a little places a second ON_A portal on ship A with its own pair name, so
            // detach and detach-pair each have a target.
            String b = s.send("look 4 81 10\n" + ON_A);
            // After two bad targets, detach-pair runs twice on one name; the second fails because
            // the first removed its only attachment, and status then lists none.
            String out = s.send("/iplsable detach zzz\n/iplsable detach 00000000-0000-0000-0000-000000000001\n"
                + "/iplsable detach " + HostSession.find(a, PORTAL) + "\n/iplsable detach-pair " + HostSession.find(b, NAME)
                + "\n/iplsable detach-pair " + HostSession.find(b, NAME) + "\n/iplsable status");
            assertTrue(out.contains("[chat] [red] not a valid UUID: zzz"), out);
            assertTrue(out.contains("[chat] [red] no attachment for portal 00000000-0000-0000-0000-000000000001"), out);
            assertTrue(out.contains("[chat] detached portal " + HostSession.find(a, PORTAL) + " from sub-level "
                + HostSession.find(a, "to sub-level (\\S+)")), out);
            assertTrue(out.contains("[chat] detached 1 attachment(s) for pair '" + HostSession.find(b, NAME) + "'"), out);
            assertTrue(out.contains("[chat] [red] no attachments with pair name '" + HostSession.find(b, NAME) + "'"), out);
            assertTrue(out.contains("[chat]   (no attachments)"), out);
        }
    }

    @Test
    void debugPose() throws Exception {
        try (HostSession s = new HostSession()) {
            String placed = s.send(SHIPS + ON_A);
            String name = HostSession.find(placed, NAME);
            // With no argument debug-pose uses the portal in view; after turning toward z -30
            // nothing is within 6 blocks, and 'nobody' is neither a UUID nor a pair name.
            String looked = s.send("/iplsable debug-pose\nlook 2 81 -30\n/iplsable debug-pose\n/iplsable debug-pose nobody");
            assertTrue(looked.contains("[chat] --- SOURCE [" + name + "-1] ---\n"), looked);
            assertTrue(looked.contains("[chat] --- ATTACHMENT ---\n[chat]   subId: "), looked);
            assertTrue(looked.contains("[chat] (no return portal recorded — one-way attachment)  [regenerate]\n"
                + "  [[regenerate]] -> /iplsable regenerate " + name + "-1"), looked);
            assertTrue(looked.contains("[chat] [red] no portal in line of sight (within 6 blocks) \u00e2\u20ac\u201d aim at a portal "
                + "or pass a UUID arg"), looked);
            assertTrue(looked.contains("[chat] [red] not a valid UUID and no attachment matches pair name 'nobody'"), looked);
            s.send("/iplsable regenerate " + HostSession.find(placed, PORTAL));
            String pair = s.send("/iplsable debug-pose " + name + "-2");
            assertTrue(pair.contains("[chat] --- SOURCE [" + name + "-2] ---"), pair);
            assertTrue(pair.contains("[chat] --- RETURN [" + name + "-1] ---"), pair);
            // After regenerate the sides sit on ship A and ship B, so the diagnosis reports
            // different sub-levels; side -1 still leads to the ON_A target.
            assertTrue(pair.contains("[chat]   destPos: (2.0000, 90.0000, 22.0000)\n[chat] --- DIAGNOSIS ---\n"
                + "[chat]   [info] sides attached to different sub-levels"), pair);
        }
    }

    @Test
    void link() throws Exception {
        try (HostSession s = new HostSession()) {
            String a = HostSession.find(s.send("portal 10 65 10 overworld 0 65 0"), "(?m)^portal (\\S+)");
            String b = HostSession.find(s.send("portal 20 65 20 the_nether 5 70 5"), "(?m)^portal (\\S+)");
            // Linking a portal to itself and to an unknown UUID both fail before the real link;
            // the wand is held so tooltip shows its durability afterwards.
            String out = s.send("hold selsarex:portal_pair_wand\n/iplsable link " + a + " " + a + "\n/iplsable link " + a
                + " 00000000-0000-0000-0000-000000000001\n/iplsable link " + a + " " + b + "\ntooltip\nlist");
            assertTrue(out.contains("[chat] [red] can't link a portal to itself"), out);
            assertTrue(out.contains("[chat] [red] portalB not found: 00000000-0000-0000-0000-000000000001"), out);
            assertTrue(out.contains("[chat] Linked " + a.substring(0, 8) + " \u00e2\u2020\u201d " + b.substring(0, 8)
                + " \u00e2\u20ac\u201d both now point at each other"), out);
            assertTrue(out.contains("[tooltip] 1 selsarex:portal_pair_wand (durability 3/4)"), out);
            // Each portal now leads to the other's origin, and b's destination dimension moved
            // from the nether to the overworld.
            assertTrue(out.contains("portal " + a + " origin (10.00, 65.00, 10.00) W (1.00, 0.00, 0.00) H (0.00, 1.00, 0.00) "
                + "2.0x3.0 -> minecraft:overworld (20.00, 65.00, 20.00)"), out);
            assertTrue(out.contains("portal " + b + " origin (20.00, 65.00, 20.00) W (1.00, 0.00, 0.00) H (0.00, 1.00, 0.00) "
                + "2.0x3.0 -> minecraft:overworld (10.00, 65.00, 10.00)"), out);
        }
    }

    @Test
    void regenerateByTheNameDebugPoseLinks() throws Exception {
        try (HostSession s = new HostSession()) {
            String placed = s.send(SHIPS + ON_A);
            String name = HostSession.find(placed, NAME);
            String source = HostSession.find(placed, PORTAL).substring(0, 8);
            // (?s) lets .* cross lines and greedily reach the last 'sub-level' line of the
            // placement output, which is ship B's.
            String shipB = HostSession.find(placed, "(?s).*\nsub-level (\\S+)");
            // The second call is refused because the partner made by the first already points back
            // at side -1.
            String first = s.send("/iplsable regenerate " + name + "-1\n/iplsable regenerate " + name + "-1");
            String partner = HostSession.find(first, "manually attached portal (\\S+) \\(" + name + "-2\\) to sub-level " + shipB);
            assertTrue(first.contains("[chat] Regenerated partner " + partner.substring(0, 8) + " for " + source
                + " \u00e2\u2020' Sublevel (Phase 3)"), first);
            assertTrue(first.contains("[chat] [red] regenerate: portal " + source + " is not solo \u00e2\u20ac\u201d a return-pointing "
                + "partner already exists. Refusing to spawn duplicate."), first);
            // Removing the partner makes side -1 solo again; regenerate succeeds but writes no log
            // entry, since the outcome matches the previous one.
            String again = s.send("remove " + partner + "\n/iplsable regenerate " + name + "-1");
            assertTrue(again.contains("[chat] (regenerate not logged: same result as previous attempt (biway, Sublevel (Phase 3)))"), again);
            // With ship B gone no carrier remains at the destination, so the partner becomes
            // mainline, a new outcome that is logged.
            String moved = s.send("remove " + HostSession.find(again, PORTAL) + "\nremove " + shipB + "\n/iplsable regenerate " + name + "-1");
            assertTrue(moved.contains(" \u00e2\u2020' Mainline (no carrier at destination)"), moved);
            String log = Files.readString(s.dir.resolve("logs/iplsable-regenerate.log"));
            // Splitting on the entry header and subtracting one counts two log entries, while the
            // session counter reports three attempts.
            assertEquals(2, log.split("  iplsable regenerate ").length - 1, log);
            assertTrue(log.contains("Target arg       : '" + name + "-1'  (resolved by name)"), log);
            assertTrue(log.contains("  Partner pair   : " + name + "-2  (Phase 3, sub-level " + shipB.substring(0, 8) + ")"), log);
            assertTrue(log.contains("  Attempts (sess): 3  (logged 2)"), log);
        }
    }

    @Test
    void flick() {
        // Nothing is bound until /flick 2 1 aims at ship A; list before and after one tick shows
        // the velocity changing only on that tick, then flick-silent, flick 1, flick-clear and a
        // console flick follow.
        HostRun r = HostRun.run(SHIPS + """
            tp 2 81 -10
            look 2 81 -30
            /flick
            /iplsable flick-target
            look 2 82 2
            /flick 2 1
            /iplsable flick-target
            list
            tick
            list
            look 2 81 -30
            /flick-silent
            tick
            /iplsable flick 1
            /iplsable flick-clear
            /iplsable flick
            console flick
            """);
        String ship = r.uuid("sub-level");
        assertTrue(r.out.contains("> /flick\n[chat] [red] No bound sub-level. Aim at one within 64 blocks to bind."), r.out);
        assertTrue(r.out.contains("[chat] [iplsable] no flick target bound (aim at a sub-level and /iplsable flick to bind)"), r.out);
        assertTrue(r.out.contains("[chat] Bound + flicked [Sub] at (2.0, 82.1, 0.0) impulse |0.0| N·s dir ("), r.out);
        assertTrue(r.out.contains("  [[re-flick]] -> /flick-silent\n  [[clear]] -> /iplsable flick-clear"), r.out);
        assertTrue(r.out.contains("[chat] [iplsable] flick target: sub " + ship + " — portals: (no Phase3 portals attached)"), r.out);
        // lists[1] holds the first list plus the tick's output, where the impulse is applied;
        // lists[2] is everything after the second list.
        String[] lists = r.out.split("> list\n");
        String still = "sublevel " + ship + " pos (2.500, 82.000, 2.500) rot (0.0000, 0.0000, 0.0000, 1.0000) vel (0.000, 0.000, 0.000)";
        assertTrue(lists[1].contains(still) && lists[1].contains("applied 1 impulse(s) to sub " + ship), lists[1]);
        assertFalse(lists[2].contains(still), "the flick changes the velocity on the next tick:\n" + lists[2]);
        // Two impulse lines, one per flick that has a tick after it; /iplsable flick 1 has no tick
        // following it.
        assertEquals(2, r.out.split("applied 1 impulse\\(s\\) to sub " + ship).length - 1, r.out);
        assertTrue(r.out.contains("[chat] Flicked [Sub] at (2.5, 82.0, 2.5) impulse"), r.out);
        assertTrue(r.out.contains("> /iplsable flick\n[chat] [red] No bound sub-level."), r.out);
        assertTrue(r.out.contains("[console] [red] A player is required to run this command here"), r.out);
    }

    @Test
    void config() throws Exception {
        // fluid_tracking is set before any portal exists, so the attach after ON_A and a tick
        // shows the setting reaching the client; the console then sets solo_purge_seconds to 0.
        HostRun r = HostRun.run("""
            /iplsable config get nope
            /iplsable config set fluid_tracking true
            """ + SHIPS + ON_A + """
            tick
            /iplsable config get fluid_tracking
            /iplsable config reset fluid_tracking
            console iplsable config set solo_purge_seconds 0
            /iplsable config list
            /iplsable setDefaults
            """);
        assertTrue(r.out.contains("[chat] [red] unknown config key: nope"), r.out);
        assertTrue(r.out.contains("[chat] set fluid_tracking = true  (was false)"), r.out);
        String after = r.out.substring(r.out.indexOf("> /iplsable config set fluid_tracking true"));
        assertTrue(after.contains("INFO [BRIDGE-CONFIG] applied server snapshot (17 keys)"), after);
        assertTrue(after.contains("INFO [BRIDGE-FLUID] client received attach: portal="), after);
        assertTrue(r.out.contains("[chat] fluid_tracking = true\n[chat]   Per-frame portal pose interpolation (Sable + Create "
            + "contraption)\n[chat]   default: false"), r.out);
        assertTrue(r.out.contains("[chat] reset fluid_tracking → false  (was true)"), r.out);
        assertTrue(r.out.contains("[console] set solo_purge_seconds = 0  (was 30)"), r.out);
        assertTrue(r.out.contains("[chat]   solo_purge_seconds = 0\n  [solo_purge_seconds] -> /iplsable config get solo_purge_seconds"), r.out);
        assertTrue(r.out.contains("[chat]   Sub-tick Portal Smoothing [True][False]  {Per-frame portal pose interpolation (Sable + "
            + "Create contraption)}\n  [[True]] -> /iplsable config set fluid_tracking true"), r.out);
        // The file is read after the host quits: fluid_tracking reset to false and
        // solo_purge_seconds 0, both stored as JSON strings.
        String file = Files.readString(r.dir.resolve("saves/world/selsarex-config.json"));
        assertTrue(file.contains("\"fluid_tracking\": \"false\"") && file.contains("\"solo_purge_seconds\": \"0\""), file);
    }

    @Test
    void tabCompletion() throws Exception {
        try (HostSession s = new HostSession()) {
            String name = HostSession.find(s.send(SHIPS + ON_A), NAME);
            // The empty last argument (a trailing space) is completed too.
            String out = s.send("complete /iplsable config set mirror\ncomplete /iplsable debug-pose \n"
                + "complete /iplsable lookup-pair "
                + name.substring(0, 1).toLowerCase() + "\ncomplete /iplsable regenerate " + name.substring(0, 2));
            assertTrue(out.contains("completions: [mirror_mode, mirror_mode.bilateral_only, mirror_mode.debug]"), out);
            // Three of the four completion lists must contain the pair name as a whole word:
            // debug-pose, lookup-pair and regenerate.
            assertEquals(3, out.split("completions: \\[[^\\]]*\\b" + name + "\\b").length - 1, out);
        }
    }

    @Test
    void portalOnContraptionNeedsPhase6() {
        // Without the phase6 contraption property the command refuses and names the JVM flag to
        // add.
        HostRun r = HostRun.run("/iplsable portal-on-contraption minecraft:overworld 0 70 0");
        assertTrue(r.out.contains("[chat] [red] Phase 6 is off. Add -Dselsarex.phase6.contraptions=true to the JVM args."), r.out);
    }
}

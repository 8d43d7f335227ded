package com.selsarex.network.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostRun;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The client's per-frame follow, config sync and glue overlay, run from the host's console. */
class ClientJobsTest {

    /** The first group of the first match of the pattern in what the host printed. */
    private static String find(HostRun r, String regex) {
        Matcher m = Pattern.compile(regex).matcher(r.out);
        assertTrue(m.find(), regex + " not in:\n" + r.out);
        return m.group(1);
    }

    @Test
    void attachedPortalFollowsTheSubLevelEachFrameUntilDetached() {
        HostRun r = HostRun.run("""
            block 10 64 10 slime_block
            sublevel 10 64 10 12 66 12 0.1 0 0
            portal 11 65 11 minecraft:the_nether 0 70 0
            tick 5
            frame
            tp 11 64 8
            hold selsarex:portal_detach_wand
            look 11.5 65 11
            use
            tick
            frame
            tick
            frame""", "-Dselsarex.phase3.attach=true", "-Dselsarex.fluid_tracking=true");
        String p = r.uuid("portal");
        assertTrue(r.out.contains("[BRIDGE-FLUID] client received attach: portal=" + p), r.out);
        // Halfway between the ticks where the sub-level put it at 11.3 and 11.4.
        assertTrue(r.out.contains("client portal " + p + " origin (11.350, 65.000, 11.000)"), r.out);
        assertTrue(r.out.contains("[BRIDGE-FLUID] client received detach: portal=" + p), r.out);
        // Detached: the server left it at 11.4 and the client no longer moves it, frame after frame.
        assertEquals(2, r.out.split(Pattern.quote("client portal " + p + " origin (11.400, 65.000, 11.000)")).length - 1,
            r.out);
    }

    @Test
    void portalOnAContraptionFollowsItEachFrameOnceTrackingIsSetOn() {
        HostRun r = HostRun.run("""
            /iplsable config set fluid_tracking true
            contraption 10 64 10 3 3 3 0.1 0 0 2
            tp 7 64 11.5
            look 10 65.5 11.5
            /iplsable portal-on-contraption minecraft:the_nether 0 70 0
            tick 2
            frame
            hold selsarex:portal_detach_wand
            look 10.2 65.5 11.5
            use
            tick
            frame""", "-Dselsarex.phase6.contraptions=true");
        String p = find(r, "client portal (\\S+)");
        assertTrue(r.out.contains("[BRIDGE-P6-FLUID] client received attach: portal=" + p), r.out);
        // Halfway along the tick's move and turn (the server has it at 10.25 after the tick).
        assertTrue(r.out.contains("client portal " + p + " origin (10.179, 65.502, 11.501)"), r.out);
        assertTrue(r.out.contains("[BRIDGE-P6-FLUID] client received detach: portal=" + p), r.out);
        assertTrue(r.out.contains("client portal " + p + " origin (10.255, 65.502, 11.500)"), r.out);
    }

    @Test
    void serverConfigReachesTheClientAtLoginAndOnEachSet() {
        String longValue = "x".repeat(300);
        HostRun r = HostRun.run("/iplsable config set glue_overlay true\ntick\n/iplsable config set debug_mark.compact "
            + longValue + "\ntick");
        String applied = "INFO [BRIDGE-CONFIG] applied server snapshot (17 keys)";
        int login = r.out.indexOf(applied);
        int set = r.out.indexOf("[chat] set glue_overlay = true");
        assertTrue(login >= 0 && login < set && r.out.indexOf(applied, set) > set, r.out);
        // A value longer than 256 characters reaches the client as well.
        assertTrue(r.out.indexOf(applied, r.out.indexOf("[chat] set debug_mark.compact = " + longValue)) > 0, r.out);
    }

    @Test
    void glueOverlayOutlinesAndLinksAPairButNotInTheShadowPass() {
        HostRun r = HostRun.run("""
            block 3 64 3 slime_block
            block 3 64 -5 slime_block
            sublevel 3 64 3 5 66 5 0.1 0 0
            sublevel 3 64 -5 5 66 -3
            portal 4 65 4 minecraft:overworld 4 65 -4
            portal 4 65 -4 minecraft:overworld 4 65 4 north
            shaders on
            tick 5
            frame""", "-Dselsarex.phase3.attach=true", "-Dselsarex.fluid_tracking=true", "-Dselsarex.glue_overlay=true");
        String name = find(r, "attached portal \\S+ \\((\\w+)-1\\)");
        // Two outlines of 6 lines each per portal, plus the link line: 50 vertices.
        String labels = find(r, "shadow pass: nothing drawn\nmain pass: glue overlay: 50 vertices in lines, 2 labels (.*)");
        assertTrue(labels.contains(name + "-1") && labels.contains(name + "-2"), r.out);
    }
}

/*
 * Keeps one session with phase 3 attach and fluid tracking on. It sets up a slime block, a moving
 * sub-level over it, a return portal and a portal inside the sub-level's box. The test checks that
 * the client gets the attach on the next tick, gets it again through the login resync after a
 * restart, and gets a detach once the portal is removed.
 */
package com.selsarex.network;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.HostSession;

import org.junit.jupiter.api.Test;

/** Attach and detach reaching the player with fluid_tracking on, run from the console. */
class AttachmentPacketJobTest {

    @Test
    void attachAndDetachAreSentAndAttachmentsReplayedAtLogin() throws Exception {
        try (HostSession s = new HostSession("-Dselsarex.phase3.attach=true", "-Dselsarex.fluid_tracking=true",
                "-Dselsarex.lean=false")) {
            s.send("block 10 64 10 slime_block");
            String sub = s.id("sublevel 8 63 8 12 66 12 0.1 0 0");
            s.send("portal 40.5 65 10.5 overworld 10.5 65 10.5 north");
            // This portal lies inside the sub-level box 8..12 and leads to the return portal at x
            // 40.5.
            String portal = s.id("portal 10.5 65 10.5 overworld 40.5 65 10.5");
            // The expected line ends at "pair=", so the pair value is not checked.
            String attached = "client received attach: portal=" + portal + " sub=" + sub + " pair=";
            assertTrue(s.send("tick 1").contains(attached), s.all.toString());
            String restart = s.send("restart");
            // After the restart the attachment reaches the client through the login resync, not
            // through a new attach.
            assertTrue(restart.contains("[BRIDGE-NET] login resync: sent 1 sable attachment(s) to Dev"), s.all.toString());
            assertTrue(restart.contains(attached), s.all.toString());
            s.send("remove " + portal);
            assertTrue(s.send("tick 1").contains("client received detach: portal=" + portal), s.all.toString());
        }
    }
}

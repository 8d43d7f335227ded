/*
 * Runs one client render frame in which a portal is attached to a contraption entity that has
 * already moved and turned for one tick, then reads back the portal's pose. The frame helper
 * builds a client level and sets it on the shared Minecraft instance. It fixes the partial tick at
 * 0.5, sends an attach packet, renders one frame, and sends a detach packet before returning, so
 * each call starts with no attachment left in the tracker. The after-each hook removes the level
 * from the shared instance.
 */
package com.selsarex.network.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selsarex.network.ContraptionAttachmentPacket;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** Each frame a portal on a contraption takes its interpolated pose, unless that pose is not a usable frame. */
class ClientContraptionTrackerTest {

    @AfterEach
    void leaveNoClientLevel() {
        // Each frame call puts its own level on the shared Minecraft instance, so it is cleared
        // here so that no later test sees this test's level.
        Minecraft.getInstance().level = null;
    }

    /** Runs one frame at partial tick 0.5 with the portal attached at the given local pose; returns the portal. */
    private static Portal frame(Vec3 localPos, Vec3 localW, Vec3 localH) throws Exception {
        ClientLevel level = new ClientLevel(new MinecraftServer(Files.createTempDirectory("ct"), "w").getLevel(Level.OVERWORLD));
        Minecraft mc = Minecraft.getInstance();
        mc.level = level;
        // Partial tick 0.5 puts the interpolated pose halfway between the contraption's previous
        // and current tick, and the expected numbers rely on that.
        mc.getTimer().setPartialTick(0.5f);
        OrientedContraptionEntity c = new OrientedContraptionEntity(OrientedContraptionEntity.ENTITY_TYPE, level);
        c.setPos(new Vec3(10, 64, 10));
        c.setDeltaMovement(new Vec3(1, 0, 0));
        c.setSpin(90f);
        // One tick gives the contraption a previous pose at x 10 and a current one, so the halfway
        // anchor in the test below is 10.5.
        c.tick();
        level.addEntityDirect(c);
        Portal p = new Portal(Portal.ENTITY_TYPE, level);
        p.setOriginPos(new Vec3(0, 0, 0));
        level.addEntityDirect(p);
        ClientContraptionTracker.onPacket(ContraptionAttachmentPacket.attach(p.getUUID(), c.getUUID(), localPos, localW, localH));
        ClientContraptionTracker.onRenderFrame(new RenderFrameEvent.Pre(mc.getTimer()));
        // Detaching right after the frame leaves the tracker with no attachment for this portal,
        // so only that one frame could have moved it.
        ClientContraptionTracker.onPacket(ContraptionAttachmentPacket.detach(p.getUUID()));
        return p;
    }

    @Test
    void portalTakesTheContraptionsPoseHalfwayThroughTheTurn() throws Exception {
        // Halfway: anchor 10.5, yaw 45 degrees; the height axis is squared to the width axis.
        Portal p = frame(new Vec3(2, 1, 0), new Vec3(1, 0, 0), new Vec3(1, 1, 0));
        // r is cos 45 and sin 45. The local offset (2, 1, 0) turned 45 degrees puts x at 10.5 + 2r
        // and z at 10 - 2r, and y at 64 + 1.
        double r = Math.sqrt(0.5);
        assertNear(new Vec3(10.5 + 2 * r, 65, 10 - 2 * r), p.position());
        assertNear(new Vec3(r, 0, -r), p.getAxisW());
        assertNear(new Vec3(0, 1, 0), p.getAxisH());
    }

    @Test
    void degenerateOrNonFiniteFramesLeaveThePortalWhereItWas() throws Exception {
        Vec3 w = new Vec3(1, 0, 0);
        // A height axis (3, 0, 0) parallel to the width axis spans no plane, so no pose is applied
        // and the origin stays at zero.
        assertEquals(Vec3.ZERO, frame(new Vec3(2, 1, 0), w, new Vec3(3, 0, 0)).position());
        // A NaN in the local position makes the pose non-finite, so that frame is skipped in the
        // same way.
        assertEquals(Vec3.ZERO, frame(new Vec3(Double.NaN, 1, 0), w, new Vec3(0, 1, 0)).position());
    }

    private static void assertNear(Vec3 expected, Vec3 actual) {
        // Compares by distance with a tolerance of 1e-9, so small floating errors from the
        // rotation still pass. The actual vector is the failure message.
        assertEquals(0, expected.subtract(actual).length(), 1e-9, actual.toString());
    }
}

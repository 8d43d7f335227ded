/*
 * Draws red debug markers in the client world after translucent blocks for portals and sub-levels
 * that PortalDebugMarkClient reports as marked. Each frame it filters the render stage, writes
 * line geometry for marked portals (two outset frames plus an X) and marked sub-levels (a box with
 * an X on each face) into one shared lines buffer, and flushes it. Then it draws a "BUG #n" label
 * above each portal with a non-zero mark number and flushes the remaining buffers. Drawing
 * failures are swallowed for each object, so one broken portal or sub-level does not stop the
 * rest.
 */
package com.selsarex.network.client;

import com.selsarex.mixin.PortalAxisAccessor;
import com.selsarex.util.IrisShadowPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import qouteall.imm_ptl.core.mc_utils.WireRenderingHelper;
import qouteall.imm_ptl.core.portal.Portal;

public final class DebugMarkRenderer {
    /**
     * ARGB colour used for every line and label: opaque alpha, full red, with green and blue at
     * 0x30.
     */
    private static final int RED = 0xFF_FF_30_30;

    /**
     * Must be called once during client setup; without it onRenderLevelStage never receives
     * events.
     */
    public static void register() {
        NeoForge.EVENT_BUS.register(DebugMarkRenderer.class);
    }

    /**
     * Runs for every render stage, so the first check keeps drawing to a single stage per frame.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Skipped during the Iris shadow pass so the markers are not drawn into the shadow map as
        // well as the main view.
        if (IrisShadowPass.isShadowPass()) return;
        if (!PortalDebugMarkClient.hasAnyMarks()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera camera = event.getCamera();
        Vec3 cam = camera.getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Portals and sub-levels share this one consumer, so their vertices go out in a single
        // lines batch.
        VertexConsumer consumer = buffers.getBuffer(RenderType.lines());

        Matrix4f pose4 = pose.last().pose();
        Matrix3f normal = pose.last().normal();

        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Portal portal)) continue;
            // An entity must be a Portal and be marked by its UUID; unmarked portals add nothing
            // to the buffer.
            if (!PortalDebugMarkClient.isPortalMarked(portal.getUUID())) continue;
            try {
                drawPortalMark(consumer, cam, pose4, normal, portal);
            } catch (Throwable ignored) {
            }
        }

        // The outer catch covers container lookup and iteration, so a failure here still lets the
        // label pass and the final flush run.
        try {
            ClientSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container != null) {
                float partialTick;
                try {
                    // If the timer call throws, partialTick falls back to 0, and renderPose is
                    // asked for the pose at the start of the tick.
                    partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
                } catch (Throwable ignored) {
                    partialTick = 0.0F;
                }

                for (ClientSubLevel subLevel : container.getAllSubLevels()) {
                    if (!PortalDebugMarkClient.isSubMarked(subLevel.getUniqueId())) continue;
                    try {
                        drawSubLevelBarrierBox(consumer, cam, pose4, normal, subLevel, partialTick);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        // Flushes the lines batch before any text is queued, so the label pass below starts with
        // the line geometry already submitted.
        buffers.endBatch(RenderType.lines());

        Font font = mc.font;
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Portal portal)) continue;
            int number = PortalDebugMarkClient.getMarkNumber(portal.getUUID());
            // A mark number of 0 means no label; a portal can still get its frame from
            // isPortalMarked without a label, or the reverse.
            if (number == 0) continue;
            try {
                drawBugLabel(pose, buffers, font, camera, portal, number);
            } catch (Throwable ignored) {
            }
        }
        // The no-argument endBatch flushes every pending render type, including the text layers
        // the font wrote into.
        buffers.endBatch();
    }

    /**
     * Builds a position from the portal's centre and its width and height axes; it returns early
     * on null axes or a non-finite or non-positive size, so no degenerate lines reach the buffer.
     */
    private static void drawPortalMark(VertexConsumer c, Vec3 cam, Matrix4f pose4, Matrix3f normal, Portal portal) {
        Vec3 pos = portal.position();
        Vec3 axisW = ((PortalAxisAccessor) portal).ipl$getAxisW();
        Vec3 axisH = ((PortalAxisAccessor) portal).ipl$getAxisH();

        if (axisW == null || axisH == null) return;

        double width = portal.getWidth();
        double height = portal.getHeight();

        if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0.0 || height <= 0.0) return;

        // Two nested frames sit 0.1 and 0.2 outside the portal edge; for a 2 by 3 portal the inner
        // frame spans half-extents 1.1 and 1.6.
        drawFrame(c, cam, pose4, normal, pos, axisW, axisH, width, height, 0.1);
        drawFrame(c, cam, pose4, normal, pos, axisW, axisH, width, height, 0.2);

        double halfW = width * 0.5;
        double halfH = height * 0.5;

        // The X uses the unpadded corners, so its ends meet the portal's real corners inside both
        // frames.
        Vec3 tl = pos.add(axisW.scale(-halfW)).add(axisH.scale(-halfH));
        Vec3 tr = pos.add(axisW.scale(halfW)).add(axisH.scale(-halfH));
        Vec3 bl = pos.add(axisW.scale(-halfW)).add(axisH.scale(halfH));
        Vec3 br = pos.add(axisW.scale(halfW)).add(axisH.scale(halfH));

        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, tl, br);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, tr, bl);
    }

    /**
     * Corners are pos plus or minus halfW along axisW and halfH along axisH, each half-extent
     * grown by outset; the four lines go round the rectangle in order, tl, tr, br, bl, back to tl.
     */
    private static void drawFrame(VertexConsumer c, Vec3 cam, Matrix4f pose4, Matrix3f normal,
                                  Vec3 pos, Vec3 axisW, Vec3 axisH, double width, double height, double outset) {
        double halfW = width * 0.5 + outset;
        double halfH = height * 0.5 + outset;

        Vec3 tl = pos.add(axisW.scale(-halfW)).add(axisH.scale(-halfH));
        Vec3 tr = pos.add(axisW.scale(halfW)).add(axisH.scale(-halfH));
        Vec3 bl = pos.add(axisW.scale(-halfW)).add(axisH.scale(halfH));
        Vec3 br = pos.add(axisW.scale(halfW)).add(axisH.scale(halfH));

        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, tl, tr);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, tr, br);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, br, bl);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, bl, tl);
    }

    private static void drawSubLevelBarrierBox(VertexConsumer c, Vec3 cam, Matrix4f pose4, Matrix3f normal,
                                               ClientSubLevel subLevel, float partialTick) {
        Pose3dc pose;
        try {
            // Prefers the pose interpolated by partialTick; if that throws or returns null it uses
            // logicalPose, and with no pose at all it draws nothing.
            pose = subLevel.renderPose(partialTick);
        } catch (Throwable ignored) {
            pose = subLevel.logicalPose();
        }
        if (pose == null) pose = subLevel.logicalPose();
        if (pose == null) return;

        BoundingBox3dc b = subLevel.boundingBox();
        if (b == null) return;

        double minX = b.minX();
        double minY = b.minY();
        double minZ = b.minZ();
        double maxX = b.maxX();
        double maxY = b.maxY();
        double maxZ = b.maxZ();

        // Each of the eight box corners is mapped through the pose, so the drawn box follows the
        // sub-level's movement and rotation instead of staying aligned to the world axes. In each
        // name, the digits give x, y, z, where 0 is the min and 1 the max.
        Vec3 p000 = pose.transformPosition(new Vec3(minX, minY, minZ));
        Vec3 p100 = pose.transformPosition(new Vec3(maxX, minY, minZ));
        Vec3 p010 = pose.transformPosition(new Vec3(minX, maxY, minZ));
        Vec3 p110 = pose.transformPosition(new Vec3(maxX, maxY, minZ));

        Vec3 p001 = pose.transformPosition(new Vec3(minX, minY, maxZ));
        Vec3 p101 = pose.transformPosition(new Vec3(maxX, minY, maxZ));
        Vec3 p011 = pose.transformPosition(new Vec3(minX, maxY, maxZ));
        Vec3 p111 = pose.transformPosition(new Vec3(maxX, maxY, maxZ));

        // These twelve lines are the box edges: four along x, four along y, then four along z.
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p000, p100);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p010, p110);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p001, p101);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p011, p111);

        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p000, p010);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p100, p110);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p001, p011);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p101, p111);

        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p000, p001);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p100, p101);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p010, p011);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p110, p111);

        // The remaining twelve lines draw both diagonals of every face, the z-min and z-max faces
        // first, then x-min and x-max, then y-min and y-max.
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p000, p110);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p100, p010);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p001, p111);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p101, p011);

        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p000, p011);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p001, p010);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p100, p111);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p101, p110);

        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p000, p101);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p100, p001);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p010, p111);
        WireRenderingHelper.putLine(c, RED, cam, pose4, normal, p110, p011);
    }

    private static void drawBugLabel(PoseStack pose, MultiBufferSource buffers, Font font, Camera camera, Portal portal, int number) {
        // The label is lifted along world Y by half the height plus 0.6, not along the portal's
        // height axis, so it stays above a portal's centre only when the portal is upright.
        Vec3 pos = portal.position().add(0.0, portal.getHeight() * 0.5 + 0.6, 0.0);
        Vec3 cam = camera.getPosition();

        pose.pushPose();
        pose.translate(pos.x - cam.x, pos.y - cam.y, pos.z - cam.z);
        // Rotating by the camera's rotation makes the text face the viewer; the negative x and y
        // scale then flips it so it reads left to right and upright.
        pose.mulPose(camera.rotation());

        float scale = 0.03F;
        pose.scale(-scale, -scale, scale);

        Matrix4f mat = pose.last().pose();
        Component text = Component.literal("BUG #" + number);

        // Centred by shifting left half the text width; SEE_THROUGH draws it through walls. The
        // background value has the bits 0x80000000, which is black at alpha 128, and full
        // brightness keeps it readable in the dark.
        font.drawInBatch(
                text,
                -font.width(text) / 2.0F,
                0.0F,
                RED,
                false,
                mat,
                buffers,
                Font.DisplayMode.SEE_THROUGH,
                Integer.MIN_VALUE,
                LightTexture.FULL_BRIGHT
        );

        // Pops the pose so the translation, rotation and scale do not leak into the next label or
        // later rendering.
        pose.popPose();
    }
}

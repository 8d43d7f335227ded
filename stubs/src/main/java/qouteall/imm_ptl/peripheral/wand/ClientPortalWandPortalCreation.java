// Stand-in for the portals mod (ClientPortalWandPortalCreation): the portal wand's client steps: pick a cursor, place two sides, make the portal.
package qouteall.imm_ptl.peripheral.wand;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import qouteall.imm_ptl.core.mc_utils.WireRenderingHelper;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Keeps the wand's progress in static fields shared by all methods. updateDisplay picks a
 * block-hit cursor rounded to half blocks, and onRightClick fills the first side's three corners
 * and then the second's, squaring each left-top corner to its bottom edge. render draws the edges
 * and cursor, and finish builds a portal on each side pointing at the other. finish reads both
 * levels from ServerLifecycleHooks' current server, so it works only with a server running in the
 * same process; reset, also called at the end of finish, clears all state.
 */
public final class ClientPortalWandPortalCreation {
    private static final double REACH = 32.0;
    private static final int CURSOR_COLOR = 0xFFFFFFFF;
    private static final int SIDE_COLOR = 0xFF30A0FF;

    private static ProtoPortalSide firstSide;
    private static ProtoPortalSide secondSide;
    /** Where a click would place a corner (block hit, aligned to half blocks); null when pointing at nothing. */
    private static Vec3 cursorPointing;
    /** Normal of the plane the side being placed would get with the cursor as its third corner. */
    private static Vec3 previewNormal;

    private ClientPortalWandPortalCreation() {
    }

    /** Each frame: pick what the player points at and preview the side's plane. */
    public static void updateDisplay() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            cursorPointing = null;
            return;
        }
        float partialTick = Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        HitResult hit = player.pick(REACH, partialTick, false);
        cursorPointing = hit != null && hit.getType() == HitResult.Type.BLOCK ? align(hit.getLocation()) : null;
        ProtoPortalSide side = currentSide();
        previewNormal = null;
        if (side != null && side.placedCount() == 2 && cursorPointing != null) {
            Vec3 cross = side.axisW().cross(cursorPointing.subtract(side.leftBottom));
            // A cursor in line with the first two corners gives 0/0 here: the plane is undefined.
            previewNormal = cross.scale(1.0 / cross.length());
        }
    }

    public static void onRightClick() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || cursorPointing == null) return;
        if (firstSide == null) firstSide = new ProtoPortalSide(player.level().dimension());
        ProtoPortalSide side = firstSide;
        if (firstSide.isComplete()) {
            if (secondSide == null) secondSide = new ProtoPortalSide(player.level().dimension());
            side = secondSide;
        }
        Vec3 corner = cursorPointing;
        if (side.placedCount() == 2) {
            // The left-top corner is squared to the bottom edge: its offset loses the part along that edge
            // (0/0 when the first two corners coincide).
            Vec3 w = side.axisW();
            Vec3 h = cursorPointing.subtract(side.leftBottom);
            corner = side.leftBottom.add(h.subtract(w.scale(h.dot(w) / w.lengthSqr())));
        }
        side.placeCursor(corner);
        player.displayClientMessage(Component.literal("Wand: side " + (side == firstSide ? 1 : 2) + ", corner "
            + side.placedCount() + "/3 at " + fmt(cursorPointing)), true);
        if (secondSide != null && secondSide.isComplete()) finish();
    }

    public static void onLeftClick() {
        reset();
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) player.displayClientMessage(Component.literal("Wand: cleared"), true);
    }

    /** Both sides placed: the integrated server gets a portal on the first side to the second, and one back. */
    public static void finish() {
        if (firstSide == null || !firstSide.isComplete() || secondSide == null || !secondSide.isComplete()) return;
        double width = firstSide.axisW().length();
        double height = firstSide.axisH().length();
        if (width < 1e-3 || height < 1e-3 || firstSide.axisW().cross(firstSide.axisH()).lengthSqr() < 1e-9
                || secondSide.axisW().cross(secondSide.axisH()).lengthSqr() < 1e-9) {
            throw new IllegalStateException("degenerate portal side");
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel fromLevel = server.getLevel(firstSide.dimension);
        ServerLevel toLevel = server.getLevel(secondSide.dimension);
        Portal there = makePortal(toLevel, secondSide, firstSide, width, height);
        Portal here = makePortal(fromLevel, firstSide, secondSide, width, height);
        here.setOtherSideOrientation(there.getOrientationRotation());
        there.setRotationTransformation(here.getRotation().getConjugated());
        fromLevel.addFreshEntity(here);
        toLevel.addFreshEntity(there);
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(Component.literal("Wand: portal " + here.getUUID() + " made, back portal "
                + there.getUUID()), false);
        }
        reset();
    }

    private static Portal makePortal(ServerLevel level, ProtoPortalSide side, ProtoPortalSide dest, double w, double h) {
        Portal p = new Portal(Portal.ENTITY_TYPE, level);
        p.setOriginPos(side.center());
        p.setOrientationAndSize(side.axisW(), side.axisH(), w, h);
        p.setDestinationDimension(dest.dimension);
        p.setDestination(dest.center());
        return p;
    }

    /** Draws the placed corners' edges and the cursor as lines. */
    public static void render(PoseStack poseStack, MultiBufferSource.BufferSource bufferSource,
                              double camX, double camY, double camZ) {
        VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
        PoseStack.Pose pose = poseStack.last();
        Vec3 cam = new Vec3(camX, camY, camZ);
        for (ProtoPortalSide side : new ProtoPortalSide[] {firstSide, secondSide}) {
            if (side == null || side.leftBottom == null) continue;
            Vec3 next = side.rightBottom != null ? side.rightBottom : cursorPointing;
            if (next != null) WireRenderingHelper.putLine(lines, SIDE_COLOR, cam, pose.pose(), pose.normal(), side.leftBottom, next);
            if (side.isComplete()) {
                Vec3 rightTop = side.rightBottom.add(side.axisH());
                WireRenderingHelper.putLine(lines, SIDE_COLOR, cam, pose.pose(), pose.normal(), side.leftBottom, side.leftTop);
                WireRenderingHelper.putLine(lines, SIDE_COLOR, cam, pose.pose(), pose.normal(), side.rightBottom, rightTop);
                WireRenderingHelper.putLine(lines, SIDE_COLOR, cam, pose.pose(), pose.normal(), side.leftTop, rightTop);
            }
        }
        if (cursorPointing != null) {
            for (Vec3 d : new Vec3[] {new Vec3(0.2, 0, 0), new Vec3(0, 0.2, 0), new Vec3(0, 0, 0.2)}) {
                WireRenderingHelper.putLine(lines, CURSOR_COLOR, cam, pose.pose(), pose.normal(),
                    cursorPointing.subtract(d), cursorPointing.add(d));
            }
        }
        bufferSource.endBatch(RenderType.lines());
    }

    public static void reset() {
        firstSide = null;
        secondSide = null;
        cursorPointing = null;
        previewNormal = null;
    }

    private static ProtoPortalSide currentSide() {
        if (firstSide == null || !firstSide.isComplete()) return firstSide;
        return secondSide;
    }

    private static Vec3 align(Vec3 v) {
        return new Vec3(Math.round(v.x * 2) / 2.0, Math.round(v.y * 2) / 2.0, Math.round(v.z * 2) / 2.0);
    }

    private static String fmt(Vec3 v) {
        return String.format("(%.1f, %.1f, %.1f)", v.x, v.y, v.z);
    }
}

package com.selsarex.network.client;

import com.selsarex.BridgeItems;
import com.selsarex.mixin.PortalAxisAccessor;
import com.selsarex.sable.SableAttachment;
import com.selsarex.util.IrisShadowPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.mc_utils.WireRenderingHelper;
import qouteall.imm_ptl.core.portal.Portal;

/**
 * Client-side calibration overlay for bridge portals.
 *
 * <p>Draws frame outlines with diagonal crosses, a link line between the
 * two members of a matched pair and a label for each attached portal near
 * the player. The overlay is active while the player holds the
 * <em>Portal Pair Wand</em> or when the JVM was started with
 * {@code -Dselsarex.glue_overlay=true}. Without that, only pinned
 * portals and portals attached within the last few seconds are drawn.</p>
 */
public final class GlueOverlayRenderer {
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge-glue-overlay");

    /** Registers the static event handlers of this class on the NeoForge bus. */
    public static void register() {
        NeoForge.EVENT_BUS.register(GlueOverlayRenderer.class);
        LOG.info("[BRIDGE-OVERLAY] glue overlay renderer registered");
    }


    /**
     * Launch-time switch that forces the overlay on without holding the
     * wand. Set via {@code -Dselsarex.glue_overlay=true}; defaults
     * to {@code false}.
     */
    public static final boolean DEBUG_FORCE = "true".equalsIgnoreCase(
            System.getProperty("selsarex.glue_overlay", "false"));

    /** Range around the player in which attached, unpinned portals are drawn. */
    private static final double PRIMARY_RANGE      = 10.0;
    private static final double PRIMARY_RANGE_SQ   = PRIMARY_RANGE * PRIMARY_RANGE;

    /**
     * Range in which the partner of a drawn portal is added as well, so
     * the whole matched pair is visible. Partners that are not loaded on
     * the client are silently omitted.
     */
    private static final double PARTNER_RANGE      = 64.0;
    private static final double PARTNER_RANGE_SQ   = PARTNER_RANGE * PARTNER_RANGE;

    /** Distance of the label from the portal center, towards the player. */
    private static final double LABEL_FORWARD_OFFSET  = 0.5;

    /**
     * How long a freshly attached portal stays visible when the overlay
     * is otherwise inactive.
     */
    private static final double OUTLINE_INFLATE       = 0.15;
    /**
     * 10_000 ms is a 10 second window, measured from the attach timestamp the client tracker
     * reports.
     */
    private static final long FRESH_GLUE_DURATION_MS = 10_000L;

    /**
     * Distance the two outline layers are pushed to either side of the
     * portal plane, so they are drawn in front of the portal surface.
     */
    private static final double NORMAL_OFFSET         = 0.02;

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once for every render stage, so drawing in this single stage keeps the
        // overlay to one pass per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // The overlay is only meaningful from the player's camera; skip
        // Iris shadow-map passes.
        if (IrisShadowPass.isShadowPass()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer localPlayer = mc.player;
        if (level == null || localPlayer == null) return;

        // Mode 1: overlay active (startup property or wand held).
        // Mode 0: only pinned or freshly attached portals.
        final boolean wandEquipped = isHoldingWand(localPlayer);
        // Mode 1 applies when the startup property is set or a wand is held in either hand; only
        // mode 0 limits drawing to pinned or freshly attached portals.
        final int mode = !DEBUG_FORCE && !wandEquipped ? 0 : 1;
        final long nowMs = System.currentTimeMillis();

        Camera cam = event.getCamera();
        Vec3 camPos = cam.getPosition();
        Vec3 playerPos = localPlayer.position();

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource =
                mc.renderBuffers().bufferSource();
        // This one line consumer is shared by every frame, halo and link line drawn in step 3.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.lines());

        // Step 1 — collect Portal entities by UUID so partner portals can
        // be looked up for the pair-link line.
        Map<UUID, Portal> portalsById = new HashMap<>();
        // Only entities the client has loaded are seen, so portals outside client view distance
        // never appear as targets or partners.
        for (Entity e : level.entitiesForRendering()) {
            if (e instanceof Portal p) portalsById.put(p.getUUID(), p);
        }

        // Build render-target list: attached portals that are pinned, or in
        // range and either shown by the active overlay or freshly attached.
        Map<UUID, RenderTarget> targets = new HashMap<>();
        for (Portal portal : portalsById.values()) {
            UUID portalId = portal.getUUID();
            boolean hasBridgeFluid = ClientFluidTracker.isPortalAttached(portalId);
            if (!hasBridgeFluid) continue;

            boolean pinned = PortalPairWandHandler.isPinned(portalId);
            double distSq = portal.position().distanceToSqr(playerPos);
            // Pinned portals skip the 10-block limit (squared: 100) and are drawn at any distance
            // while loaded.
            if (!pinned && distSq > PRIMARY_RANGE_SQ) continue;

            boolean marked = false;
            if (mode == 0 && !pinned) {
                long attachAge = ClientFluidTracker.getAttachTimestampMs(portalId);
                // A timestamp of 0 or less counts as never attached. Attached at t=5000 and now
                // 14000 gives an age of 9000, which is under 10000, so the portal is shown.
                marked = attachAge > 0 && (nowMs - attachAge) < FRESH_GLUE_DURATION_MS;
            }
            if (mode == 0 && !marked && !pinned) continue;

            // A failing portal is skipped so it cannot stop the rest of the overlay from drawing
            // this frame.
            try {
                RenderTarget t = sampleTarget(portal);
                if (t != null) targets.put(portalId, t);
            } catch (Throwable ignored) {}
        }
        // With no targets there is nothing to flush, so the method returns before touching the
        // buffers.
        if (targets.isEmpty()) return;

        // Step 2 — for every target whose partner was not already
        // collected, look up and add the partner within PARTNER_RANGE.
        for (UUID selfId : new HashSet<>(targets.keySet())) {
            RenderTarget selfT = targets.get(selfId);
            if (selfT.partnerId == null) continue;
            if (targets.containsKey(selfT.partnerId)) continue;
            Portal partner = portalsById.get(selfT.partnerId);
            // The partner is not loaded on the client, so it cannot be drawn.
            if (partner == null) continue;
            // Partner distance is measured from the player, not from its portal. A pinned partner
            // is added at any distance.
            if (!PortalPairWandHandler.isPinned(partner.getUUID())
                    && partner.position().distanceToSqr(playerPos) > PARTNER_RANGE_SQ) continue;
            try {
                RenderTarget partnerT = sampleTarget(partner);
                if (partnerT != null) {
                    targets.put(partner.getUUID(), partnerT);
                }
            } catch (Throwable ignored) {}
        }

        // Step 3 — build world-frame wireframe
        Matrix4f pose = poseStack.last().pose();
        Matrix3f normal = poseStack.last().normal();

        for (Map.Entry<UUID, RenderTarget> ent : targets.entrySet()) {
            RenderTarget t = ent.getValue();
            int color = colorFor(t.pairName);
            renderPortalFrame(vc, color, camPos, pose, normal, t);
            // Pinned portals get an extra inflated halo.
            if (PortalPairWandHandler.isPinned(t.portalId)) {
                // At 0.1 this halo lies inside the 0.15 outline layers and sits in the portal
                // plane itself, with no normal offset.
                renderPortalFrameInflated(vc, color, camPos, pose, normal, t,
                        0.1);
            }
            // Pair-link line, drawn once per pair (from the lower suffix).
            if (t.partnerId != null) {
                RenderTarget partner = targets.get(t.partnerId);
                // The line is drawn only from the member with the smaller suffix, so each pair
                // gets a single link. If both suffixes are equal, no link is drawn.
                if (partner != null && t.pairSuffix < partner.pairSuffix) {
                    WireRenderingHelper.putLine(vc, color, camPos,
                            pose, normal, t.center, partner.center);
                }
            }
        }
        // All line vertices are flushed here, before the label pass asks the same buffer source
        // for text buffers.
        bufferSource.endBatch(RenderType.lines());

        // Step 4 — one label per collected portal.
        Font font = mc.font;
        for (Map.Entry<UUID, RenderTarget> ent : targets.entrySet()) {
            RenderTarget t = ent.getValue();
            renderLabel(poseStack, bufferSource, font, cam, t, playerPos);
        }
        // Flushes the remaining batches, which include the label text.
        bufferSource.endBatch();
    }

    private static boolean isHoldingWand(Player player) {
        try {
            // If the wand item cannot be resolved, the wand counts as not held and the overlay
            // stays in mode 0.
            Item wand = BridgeItems.PORTAL_PAIR_WAND.get();
            return player.getMainHandItem().is(wand) || player.getOffhandItem().is(wand);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private record RenderTarget(UUID portalId, Vec3 center, Vec3 axisW, Vec3 axisH,
                                double width, double height, String label,
                                String pairName, int pairSuffix, UUID partnerId) {}

    /** Returns a RenderTarget for a portal, or null if its axes or size
     *  are missing or invalid. */
    private static RenderTarget sampleTarget(Portal portal) {
        Vec3 axisW = ((PortalAxisAccessor) portal).ipl$getAxisW();
        Vec3 axisH = ((PortalAxisAccessor) portal).ipl$getAxisH();
        if (axisW == null || axisH == null) return null;
        double w = portal.getWidth();
        double h = portal.getHeight();
        // Rejects NaN, infinite, zero and negative sizes, since any of them would give an unusable
        // frame.
        if (!Double.isFinite(w) || !Double.isFinite(h) || w <= 0 || h <= 0) return null;

        String label;
        String pair;
        int pairSuffix;
        UUID partner;
        // Prefer the client-side attachment mirror when it carries a pair name.
        ClientFluidTracker.ClientAttachment attachment =
                ClientFluidTracker.getClientAttachment(portal.getUUID());
        // An empty pair name counts as missing and sends the lookup to the snapshot path.
        if (attachment != null && attachment.pairName != null && !attachment.pairName.isEmpty()) {
            label     = attachment.label();
            pair      = attachment.pairName;
            pairSuffix = attachment.pairSuffix;
            partner   = attachment.returnPortalId;
        } else {
            // Fall back to the SableAttachment snapshot, or generic values.
            SableAttachment.Attachment snap = null;
            // A failing snapshot lookup is handled as if the portal had no snapshot.
            try { snap = SableAttachment.attachedSnapshot().get(portal.getUUID()); }
            catch (Throwable ignored) {}
            label = snap != null ? snap.label() : "(attached)";
            // Portals without a pair name all share "_unknown", so they share one color too.
            pair  = snap != null && snap.pairName != null ? snap.pairName : "_unknown";
            pairSuffix = snap != null ? snap.pairSuffix : 0;
            partner = snap != null ? snap.returnPortalId : null;
        }
        return new RenderTarget(portal.getUUID(), portal.position(),
                axisW, axisH, w, h, label, pair, pairSuffix, partner);
    }

    private static void renderPortalFrame(VertexConsumer vc, int color, Vec3 camPos,
                                          Matrix4f pose, Matrix3f normal, RenderTarget t) {
        // Two inflated outline layers, offset to either side of the portal
        // plane along its face normal (axisW × axisH), so the frame stays
        // visible from both sides and at grazing angles. Falls back to +Y
        // if the axes are degenerate.
        Vec3 portalNormal = t.axisW.cross(t.axisH);
        final Vec3 outlineNormal;
        // 1e-9 is a squared-length threshold, so it catches zero-length or parallel axes, whose
        // cross product vanishes.
        if (portalNormal.lengthSqr() > 1e-9) {
            outlineNormal = portalNormal.normalize();
        } else {
            outlineNormal = new Vec3(0, 1, 0);
        }
        renderInflatedFrameAt(vc, color, camPos, pose, normal, t, OUTLINE_INFLATE,
                +NORMAL_OFFSET, outlineNormal, /*includeDiagonals*/ true);
        renderInflatedFrameAt(vc, color, camPos, pose, normal, t, OUTLINE_INFLATE,
                -NORMAL_OFFSET, outlineNormal, /*includeDiagonals*/ true);
    }

    /**
     * Draws the four frame edges, plus the two diagonals if requested,
     * of a frame inflated by {@code inflate} and shifted by
     * {@code normalOffset} along {@code outlineNormal}.
     */
    private static void renderInflatedFrameAt(VertexConsumer vc, int color, Vec3 camPos,
                                              Matrix4f pose, Matrix3f normal,
                                              RenderTarget t, double inflate, double normalOffset,
                                              Vec3 outlineNormal,
                                              boolean includeDiagonals) {
        // Distances are in blocks only when axisW and axisH are unit vectors. Width 2, height 3
        // and inflate 0.15 give halfW 1.15 and halfH 1.65.
        double halfW = t.width * 0.5 + inflate;
        double halfH = t.height * 0.5 + inflate;
        Vec3 c = t.center.add(outlineNormal.scale(normalOffset));
        Vec3 c0 = c.add(t.axisW.scale(-halfW)).add(t.axisH.scale(-halfH));
        Vec3 c1 = c.add(t.axisW.scale( halfW)).add(t.axisH.scale(-halfH));
        Vec3 c2 = c.add(t.axisW.scale(-halfW)).add(t.axisH.scale( halfH));
        Vec3 c3 = c.add(t.axisW.scale( halfW)).add(t.axisH.scale( halfH));

        // The order c0-c1-c3-c2-c0 walks the perimeter. c2 and c3 are the +axisH corners, so c1-c2
        // is a diagonal, not an edge.
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c0, c1);
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c1, c3);
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c3, c2);
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c2, c0);
        if (includeDiagonals) {
            // Diagonal crosses make the frame read as a rectangle even
            // when seen nearly edge-on.
            WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c0, c3);
            WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c1, c2);
        }
    }

    /**
     * Single inflated rectangle in the portal plane (four edges, no
     * diagonals). Used for the halo around pinned portals.
     */
    private static void renderPortalFrameInflated(VertexConsumer vc, int color,
                                                  Vec3 camPos, Matrix4f pose, Matrix3f normal, RenderTarget t,
                                                  double inflate) {
        // Same corner layout as renderInflatedFrameAt, with no shift along the normal.
        double halfW = t.width * 0.5 + inflate;
        double halfH = t.height * 0.5 + inflate;
        Vec3 c0 = t.center.add(t.axisW.scale(-halfW)).add(t.axisH.scale(-halfH));
        Vec3 c1 = t.center.add(t.axisW.scale( halfW)).add(t.axisH.scale(-halfH));
        Vec3 c2 = t.center.add(t.axisW.scale(-halfW)).add(t.axisH.scale( halfH));
        Vec3 c3 = t.center.add(t.axisW.scale( halfW)).add(t.axisH.scale( halfH));
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c0, c1);
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c1, c3);
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c3, c2);
        WireRenderingHelper.putLine(vc, color, camPos, pose, normal, c2, c0);
    }

    /** Per-portal text label, placed between the portal center and the
     *  player and billboarded towards the camera. */
    private static void renderLabel(PoseStack stack, MultiBufferSource source,
                                    Font font, Camera cam, RenderTarget t, Vec3 playerPos) {
        // Anchor = portalCenter + normalize(playerPos - portalCenter) × LABEL_FORWARD_OFFSET.
        // The label leans toward the player's position, not the camera's, so in third person it
        // still follows the player.
        Vec3 toPlayer = playerPos.subtract(t.center);
        if (toPlayer.lengthSqr() < 1e-6) toPlayer = new Vec3(0, 0, 1); // player sits on portal
        toPlayer = toPlayer.normalize();

        // The label sits 0.5 blocks from the center toward the player, so it stays in front of the
        // portal surface the player faces.
        Vec3 labelPos = t.center.add(toPlayer.scale(LABEL_FORWARD_OFFSET));

        Vec3 camPos = cam.getPosition();
        // World positions are made camera-relative here, matching the camPos passed to putLine for
        // the frames.
        double dx = labelPos.x - camPos.x;
        double dy = labelPos.y - camPos.y;
        double dz = labelPos.z - camPos.z;

        stack.pushPose();
        stack.translate(dx, dy, dz);
        // Billboard via camera rotation — text always faces camera.
        stack.mulPose(cam.rotation());
        // Standard (-scale, -scale, scale) billboard flip so the text is
        // upright and not mirrored.
        float scale = 0.025f;
        // 0.025 blocks per font unit, so a 9-unit text line is about 0.225 blocks tall.
        stack.scale(-scale, -scale, scale);
        Matrix4f pose = stack.last().pose();

        Component line = Component.literal(t.label);
        int color = colorFor(t.pairName);

        // Shifts the text left by half its width so it is centered on the anchor.
        float xOff = -font.width(line) / 2f;
        // SEE_THROUGH keeps labels readable through blocks. 0x40000000 is a black background at
        // about 25% alpha, and 0xF000F0 is full-bright packed light.
        font.drawInBatch(line, xOff, 0, color, false,
                pose, source, Font.DisplayMode.SEE_THROUGH, 0x40000000, 0xF000F0);

        stack.popPose();
    }

    /** HSV-based deterministic color per pair name. Cheap and stable
     *  across renders. */
    private static int colorFor(String name) {
        // A null name gets opaque white.
        if (name == null) return 0xFFFFFFFF;
        int h = name.hashCode();
        // The double modulo keeps negative hash codes in 0..359, so -50 becomes 310.
        int hue = ((h % 360) + 360) % 360;
        double s = 0.85, v = 1.0;
        double c = v * s;
        // Standard HSV-to-RGB with saturation 0.85 and value 1. Hue 0 gives c=0.85, x=0, m=0.15,
        // which makes r=255, g=b=38, i.e. 0xFFFF2626.
        double x = c * (1 - Math.abs((hue / 60.0) % 2 - 1));
        double m = v - c;
        double r, g, b;
        if (hue < 60)         { r = c; g = x; b = 0; }
        else if (hue < 120)   { r = x; g = c; b = 0; }
        else if (hue < 180)   { r = 0; g = c; b = x; }
        else if (hue < 240)   { r = 0; g = x; b = c; }
        else if (hue < 300)   { r = x; g = 0; b = c; }
        else                  { r = c; g = 0; b = x; }
        int rr = (int) Math.round((r + m) * 255);
        int gg = (int) Math.round((g + m) * 255);
        int bb = (int) Math.round((b + m) * 255);
        // Alpha is forced to 0xFF, so pair colors are always opaque.
        return 0xFF000000 | (rr << 16) | (gg << 8) | bb;
    }
}

package com.selsarex.network.client;

import com.selsarex.network.PortalAttachmentPacket;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Client-side follow for portals attached to a Sable sub-level: on every
 * {@link RenderFrameEvent.Pre}, each attached portal is moved to the sub-level's
 * render pose (falling back to its logical pose).
 */
public final class ClientFluidTracker {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge-fluid");

    public static void register() {
        NeoForge.EVENT_BUS.register(ClientFluidTracker.class);
        LOG.info("[BRIDGE-FLUID] client fluid tracker registered (per-frame portal pose)");
    }

    // ---------- 客户端 attach 缓存 ----------

    /** 单条 client-side attachment。localPos/AxisW/AxisH 是 sub-local 坐标，客户端每帧用
     *  sub-level 的 pose 转成 world 坐标。 */
    public static final class ClientAttachment {
        public final UUID subId;
        public final Vec3 localPos;
        public final Vec3 localAxisW;
        public final Vec3 localAxisH;
        /** Pair name + pair suffix from the packet; empty / zero when unset. */
        public final String pairName;
        public final int pairSuffix;
        /** Return-portal UUID from the packet, or {@code null} if none. */
        public final UUID returnPortalId;

        ClientAttachment(UUID subId, Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH,
                         String pairName, int pairSuffix, UUID returnPortalId) {
            this.subId = subId;
            this.localPos = localPos;
            this.localAxisW = localAxisW;
            this.localAxisH = localAxisH;
            // Stored non-null, so callers can use pairName without a null check.
            this.pairName = pairName != null ? pairName : "";
            this.pairSuffix = pairSuffix;
            this.returnPortalId = returnPortalId;
        }
        /** "name-suffix" when a pair label is set, otherwise "(attached)". */
        public String label() {
            // Example: "gate" with suffix 3 gives "gate-3". A suffix of 0 or an empty name gives
            // "(attached)".
            if (pairName != null && !pairName.isEmpty() && pairSuffix > 0) {
                return pairName + "-" + pairSuffix;
            }
            return "(attached)";
        }
    }

    /**
     * Keyed by portal UUID, and a repeat attach replaces the entry. Keep this map in step with
     * attachTimestampMs.
     */
    private static final Map<UUID, ClientAttachment> clientAttached = new HashMap<>();

    public static boolean isPortalAttached(UUID portalUuid) {
        return clientAttached.containsKey(portalUuid);
    }

    /** Attached portal uuid → time (ms since epoch) its attach packet was received. */
    private static final Map<UUID, Long> attachTimestampMs = new HashMap<>();

    /** Milliseconds since epoch when the attach packet for {@code portalUuid} was
     *  received client-side, or 0L if unknown. */
    public static long getAttachTimestampMs(UUID portalUuid) {
        Long v = attachTimestampMs.get(portalUuid);
        return v != null ? v : 0L;
    }

    /** 查询已 attached 的 portal 的 cached attachment 数据；没缓存就返回 null。 */
    public static ClientAttachment getClientAttachment(UUID portalUuid) {
        return clientAttached.get(portalUuid);
    }

    /** 只读视图。 */
    public static Map<UUID, ClientAttachment> snapshotClient() {
        // This is a view, not a copy, so later packets show through it.
        return Collections.unmodifiableMap(clientAttached);
    }

    public static void onPacket(PortalAttachmentPacket pkt) {
        if (pkt.action() == PortalAttachmentPacket.ACTION_ATTACH) {
            clientAttached.put(pkt.portalUuid(), new ClientAttachment(
                    pkt.subUuid(), pkt.localPos(), pkt.localAxisW(), pkt.localAxisH(),
                    pkt.pairName(), pkt.pairSuffix(), pkt.returnPortalIdOrNull()));
            // A repeat attach resets the timestamp. The value is wall-clock time and is not tied
            // to game ticks.
            attachTimestampMs.put(pkt.portalUuid(), System.currentTimeMillis());
            LOG.info("[BRIDGE-FLUID] client received attach: portal={} sub={} pair={}-{}",
                    pkt.portalUuid(), pkt.subUuid(), pkt.pairName(), pkt.pairSuffix());
        } else if (pkt.action() == PortalAttachmentPacket.ACTION_DETACH) {
            // Both maps drop the portal together, so getAttachTimestampMs returns 0L once it is
            // detached.
            clientAttached.remove(pkt.portalUuid());
            attachTimestampMs.remove(pkt.portalUuid());
            LOG.info("[BRIDGE-FLUID] client received detach: portal={}", pkt.portalUuid());
        }
    }

    // ---------- 每帧推 portal pose ----------

    /**
     * 每 frame：
     *
     * <ol>
     *   <li>没有 attachment 则直接返回</li>
     *   <li>扫 client level 所有 portal entities —— 挑 UUID
     *       在 clientAttached 里的</li>
     *   <li>找到 subId 对应的 {@code ClientSubLevel}</li>
     *   <li>{@code pose = renderPose(partialTick)}（null 或异常时回退到 {@code logicalPose})</li>
     *   <li>{@code portal.setOriginPos(pose.transformPosition(local))
     *       + setOrientation(pose.transformNormal(axisW),
     *                        pose.transformNormal(axisH))}，两轴先归一化、正交化。</li>
     * </ol>
     */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre evt) {
        if (clientAttached.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        ClientSubLevelContainer container;
        try {
            // Without a container no sub-level can be resolved, so the whole frame is skipped
            // rather than one portal.
            container = SubLevelContainer.getContainer(level);
        } catch (Throwable t) {
            return;
        }
        if (container == null) return;

        // Vanilla partial tick: 0..1; 0 if unavailable.
        float partialTick;
        try {
            partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        } catch (Throwable t) {
            partialTick = 0f;
        }

        // uuid → ClientSubLevel
        Map<UUID, ClientSubLevel> subs = new HashMap<>();
        // Rebuilt every frame so sub-levels that appear or vanish are picked up. A portal whose
        // sub-level is absent keeps its last pose.
        for (ClientSubLevel sub : container.getAllSubLevels()) {
            subs.put(sub.getUniqueId(), sub);
        }

        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Portal portal)) continue;
            // Portals missing from the render list are not moved this frame but stay attached.
            ClientAttachment att = clientAttached.get(portal.getUUID());
            if (att == null) continue;

            ClientSubLevel sub = subs.get(att.subId);
            if (sub == null) continue;

            // 任何异常都只跳过这个 portal 本帧。
            try {
                // 优先 renderPose，null 或异常时用 logicalPose。
                Pose3dc pose;
                try {
                    // The logicalPose fallback takes no partialTick, so it does not interpolate
                    // between ticks.
                    pose = sub.renderPose(partialTick);
                    if (pose == null) pose = sub.logicalPose();
                } catch (Throwable renderEx) {
                    pose = sub.logicalPose();
                }
                Vec3 newOrigin = pose.transformPosition(att.localPos);
                Vec3 newAxisW = pose.transformNormal(att.localAxisW);
                Vec3 newAxisH = pose.transformNormal(att.localAxisH);
                // The origin is set before the orientation. If setOrientation throws, the new
                // origin has already been applied for this frame.
                portal.setOriginPos(newOrigin);
                // Gram–Schmidt takes H minus its component along unit W, then normalizes. Example:
                // W=(0,0,3) and H=(0,2,1) give W=(0,0,1) and H=(0,1,0).
                portal.setOrientation(newAxisW.normalize(),
                        newAxisH.subtract(newAxisW.normalize().scale(newAxisH.dot(newAxisW.normalize()))).normalize());
            } catch (Throwable ignored) {
            }
        }
    }
}

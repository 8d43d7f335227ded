package com.selsarex.network.client;

import com.selsarex.network.ContraptionAttachmentPacket;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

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
 * Client-side follow for portals attached to a Create contraption: on every
 * {@link RenderFrameEvent.Pre}, each attached portal is moved to the
 * contraption's interpolated pose via {@code toGlobalVector} / {@code applyRotation}.
 */
public final class ClientContraptionTracker {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-contraption-fluid");

    public static void register() {
        NeoForge.EVENT_BUS.register(ClientContraptionTracker.class);
        LOG.info("[BRIDGE-P6-FLUID] client contraption tracker registered (per-frame portal pose)");
    }

    // ---------- 客户端 attach 缓存 ----------

    /** 单条 client-side attachment：contraption UUID + contraption-local 的 portal pose。 */
    public static final class ClientAttachment {
        public final UUID contraptionUuid;
        public final Vec3 localPos;
        public final Vec3 localAxisW;
        public final Vec3 localAxisH;

        public ClientAttachment(UUID contraptionUuid, Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH) {
            this.contraptionUuid = contraptionUuid;
            this.localPos = localPos;
            this.localAxisW = localAxisW;
            this.localAxisH = localAxisH;
        }
    }

    /**
     * Keyed by portal UUID, so each portal has one attachment and a repeat attach replaces it. An
     * entry stays until a detach arrives, even if the portal or contraption is no longer present.
     */
    private static final Map<UUID, ClientAttachment> clientAttached = new HashMap<>();

    public static boolean isPortalAttached(UUID portalUuid) {
        return clientAttached.containsKey(portalUuid);
    }

    /** 查询已 attached 的 portal 的 cached attachment 数据；没缓存就返回 null。 */
    public static ClientAttachment getClientAttachment(UUID portalUuid) {
        return clientAttached.get(portalUuid);
    }

    /** 只读视图。 */
    public static Map<UUID, ClientAttachment> snapshotClient() {
        // This is a view, not a copy, so later attaches and detaches show through it.
        return Collections.unmodifiableMap(clientAttached);
    }

    public static void onPacket(ContraptionAttachmentPacket pkt) {
        // Action 0 attaches and 1 detaches; any other value is ignored. Detaching a portal that is
        // not cached does nothing.
        if (pkt.action() == ContraptionAttachmentPacket.ACTION_ATTACH) {
            clientAttached.put(pkt.portalUuid(), new ClientAttachment(
                    pkt.contraptionUuid(), pkt.localPos(), pkt.localAxisW(), pkt.localAxisH()));
            LOG.info("[BRIDGE-P6-FLUID] client received attach: portal={} contraption={}",
                    pkt.portalUuid(), pkt.contraptionUuid());
        } else if (pkt.action() == ContraptionAttachmentPacket.ACTION_DETACH) {
            clientAttached.remove(pkt.portalUuid());
            LOG.info("[BRIDGE-P6-FLUID] client received detach: portal={}", pkt.portalUuid());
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
     *   <li>找到对应 UUID 的 contraption entity
     *       （{@code clientLevel.entitiesForRendering} 里的 AbstractContraptionEntity）</li>
     *   <li>{@code contraption.toGlobalVector(local, partialTick)}
     *       + {@code contraption.applyRotation(local, partialTick)}
     *       → 世界 pos + axes</li>
     *   <li>结果有限且正交时 {@code portal.setOriginPos(origin) + setOrientation(axisW, axisH)}</li>
     * </ol>
     *
     * <p>找不到 contraption entity 就跳过这个 portal。
     */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre evt) {
        if (clientAttached.isEmpty()) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // partialTick：0..1；取不到就用 0。
        float partialTick;
        try {
            // A partialTick of 0 places the portal at the start-of-tick pose. A failed read only
            // loses interpolation; the portal is still moved.
            partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        } catch (Throwable t) {
            partialTick = 0f;
        }

        // uuid → contraption，按需构建。
        Map<UUID, AbstractContraptionEntity> contraptions = null;

        // Only portals in the client's render list are moved. Other portals keep their cache entry
        // and whatever pose they last had.
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Portal portal)) continue;
            ClientAttachment att = clientAttached.get(portal.getUUID());
            if (att == null) continue;

            // lazy init contraption scan — 只有遇到有 attachment 的 portal 才扫一次 level。
            if (contraptions == null) {
                contraptions = new HashMap<>();
                for (Entity candidate : level.entitiesForRendering()) {
                    if (candidate instanceof AbstractContraptionEntity ce) {
                        contraptions.put(candidate.getUUID(), ce);
                    }
                }
            }

            AbstractContraptionEntity contraption = contraptions.get(att.contraptionUuid);
            if (contraption == null) {
                // contraption not present in this client level — skip.
                continue;
            }

            // 任何异常都只跳过这个 portal 本帧。
            try {
                Vec3 globalPos = contraption.toGlobalVector(att.localPos, partialTick);
                Vec3 globalAxisW = contraption.applyRotation(att.localAxisW, partialTick);
                Vec3 globalAxisH = contraption.applyRotation(att.localAxisH, partialTick);
                // Gram–Schmidt removes H's component along W, then normalizes. Example: W=(2,0,0)
                // and H=(1,3,0) give wNorm=(1,0,0), hProj=(0,3,0), hNorm=(0,1,0).
                Vec3 wNorm = globalAxisW.normalize();
                // H 轴对 W 轴正交化
                Vec3 hProj = globalAxisH.subtract(wNorm.scale(globalAxisH.dot(wNorm)));
                Vec3 hNorm = hProj.normalize();
                if (!Double.isFinite(globalPos.x) || !Double.isFinite(globalPos.y) || !Double.isFinite(globalPos.z)
                        || !Double.isFinite(wNorm.x) || !Double.isFinite(hNorm.x)) continue;
                // For perpendicular unit axes, |w×h|² is 1. The 0.5..1.5 window tolerates rounding
                // but rejects an H parallel to W, because its projection collapses and leaves the
                // cross product near zero.
                double normalLen2 = wNorm.cross(hNorm).lengthSqr();
                if (!Double.isFinite(normalLen2) || normalLen2 < 0.5 || normalLen2 > 1.5) continue;
                // These setters only run once every check has passed, so a rejected or failing
                // frame leaves the last good pose in place.
                portal.setOriginPos(globalPos);
                portal.setOrientation(wNorm, hNorm);
            } catch (Throwable ignored) {
            }
        }
    }
}

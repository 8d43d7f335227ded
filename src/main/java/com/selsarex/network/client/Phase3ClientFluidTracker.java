package com.selsarex.network.client;

import com.selsarex.network.PortalAttachmentPacket;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Per-frame client-side fluid tracker. Updates portal positions to follow Sable
 * sub-level motion every frame.
 *
 * <p><b>Subscription</b>: client-side only, via EventBusSubscriber for
 * Dist.CLIENT. Listens to {@link RenderFrameEvent.Pre}, which fires once per
 * frame before rendering, so the portal transform is fresh when rendering
 * happens this frame.
 */
@EventBusSubscriber(modid = "selsarex", value = Dist.CLIENT)
public final class Phase3ClientFluidTracker {

    private static final Logger LOG =
        LoggerFactory.getLogger("iplsable-bridge-fluid");

    /**
     * Currently-attached portals on this client, keyed by portal UUID. Populated
     * by {@link #onPacket(PortalAttachmentPacket)}.
     */
    private static final Map<UUID, ClientAttachment> clientAttached = new HashMap<>();

    /**
     * Positions and axes are local to the sub-level. Each frame they are mapped through the
     * sub-level's current logical pose, so the portal moves with it.
     */
    private record ClientAttachment(UUID subId, Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH) {}

    /** Handles an attach (action 0) or detach (action 1) packet. */
    public static void onPacket(PortalAttachmentPacket pkt) {
        // A repeat attach for the same portal replaces its earlier entry. Actions other than 0 and
        // 1 are ignored.
        if (pkt.action() == PortalAttachmentPacket.ACTION_ATTACH) {
            clientAttached.put(pkt.portalUuid(), new ClientAttachment(
                pkt.subUuid(), pkt.localPos(), pkt.localAxisW(), pkt.localAxisH()));
            LOG.info("[BRIDGE-FLUID] client received attach: portal={} sub={}",
                pkt.portalUuid(), pkt.subUuid());
        } else if (pkt.action() == PortalAttachmentPacket.ACTION_DETACH) {
            clientAttached.remove(pkt.portalUuid());
            LOG.info("[BRIDGE-FLUID] client received detach: portal={}", pkt.portalUuid());
        }
    }

    /** Per-frame: re-transform every attached portal. Only runs for portals we know about. */
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        // This is the cheapest check, so it runs first. With no attachments, nothing is touched
        // per frame.
        if (clientAttached.isEmpty()) return;

        ClientLevel level =
            Minecraft.getInstance().level;
        if (level == null) return;

        ClientSubLevelContainer ssc;
        // Failure to get the container skips only this frame. The next frame retries.
        try {
            ssc = SubLevelContainer.getContainer(level);
        } catch (Throwable ignored) {
            return;
        }
        if (ssc == null) return;

        // The sub-levels are indexed once per frame, so each portal needs one lookup instead of a
        // scan.
        Map<UUID, ClientSubLevel> subById = new HashMap<>();
        for (ClientSubLevel s : ssc.getAllSubLevels()) {
            subById.put(s.getUniqueId(), s);
        }

        // Only portals in the render list are moved. Entries for portals not currently rendered
        // stay in the map until a detach arrives.
        for (Entity ent : level.entitiesForRendering()) {
            if (!(ent instanceof Portal p)) continue;
            ClientAttachment att = clientAttached.get(p.getUUID());
            if (att == null) continue;
            ClientSubLevel sub = subById.get(att.subId());
            if (sub == null) continue; // sub-level not known on this client
            // A failure on one portal leaves its previous pose and does not stop the rest.
            try {
                Pose3dc pose = sub.logicalPose();
                Vec3 wp = pose.transformPosition(att.localPos());
                // The axes are directions, so only the pose's rotation applies, not its
                // translation.
                Vec3 wwRaw = pose.transformNormal(att.localAxisW());
                Vec3 whRaw = pose.transformNormal(att.localAxisH());
                // Gram-Schmidt step. With ww=(1,0,0) and whRaw=(0.2,1,0): dot=0.2, and
                // (0.2,1,0)-(0.2,0,0)=(0,1,0).
                Vec3 ww = wwRaw.normalize();
                // Make the height axis orthogonal to the width axis.
                Vec3 wh = whRaw.subtract(ww.scale(whRaw.dot(ww))).normalize();
                p.setOriginPos(wp);
                p.setOrientation(ww, wh);
            } catch (Throwable ignored) {}
        }
    }
}

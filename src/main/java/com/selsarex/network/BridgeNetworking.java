/*
 * Registers the bridge's three server-to-client payloads and the server events that feed them.
 * register hooks payload registration onto the mod bus, login and server-start listeners onto the
 * game bus, and installs broadcastConfigToAll as the config's broadcast hook. On the client,
 * attachment packets are handed by reflection to tracker classes on the main thread, and config
 * snapshots are applied to BridgeConfig. On the server, the broadcast helpers and the login resync
 * send attach and detach frames to online players, gated by the fluid_tracking flag, while config
 * snapshots go out regardless. Send calls sit inside catch-all blocks that only log.
 */
package com.selsarex.network;

import com.selsarex.config.BridgeConfig;
import com.selsarex.contraption.ContraptionAttachment;
import com.selsarex.sable.SableAttachment;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge network handlers.
 *
 * <p>Three payloads:
 * <ul>
 *   <li>{@link PortalAttachmentPacket} — Sable portal attach/detach for the
 *       client fluid tracker (gated by {@link #fluidTracking()}).</li>
 *   <li>{@link ContraptionAttachmentPacket} — Create contraption portal
 *       attach/detach for the client contraption tracker (gated by
 *       {@link #fluidTracking()}).</li>
 *   <li>{@link ConfigSyncPacket} — server config snapshot, sent on
 *       login and through the {@link BridgeConfig} broadcast hook.</li>
 * </ul>
 */
public final class BridgeNetworking {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge-net");

    /** Convenience accessor for the server-side gate (delegates to config). */
    public static boolean fluidTracking() {
        // Looked up on each call rather than cached, so every gate follows whatever BridgeConfig
        // returns at that moment.
        return BridgeConfig.getBool("fluid_tracking");
    }

    public static void register(IEventBus modBus) {
        // Payload registration is a mod-bus event, while login and server-start fire on
        // NeoForge.EVENT_BUS; a listener added to the wrong bus is never called.
        modBus.addListener(BridgeNetworking::onRegister);
        NeoForge.EVENT_BUS.addListener(BridgeNetworking::onPlayerLoggedIn);
        NeoForge.EVENT_BUS.addListener(BridgeNetworking::onServerStarted);
        // The hook lets BridgeConfig trigger a push to clients without referencing this class.
        BridgeConfig.setBroadcastHook(BridgeNetworking::broadcastConfigToAll);
        LOG.info("[BRIDGE-NET] handlers registered (packets + login resync + config broadcast hook)");
    }

    /** Loads the server-side config once the server has started. */
    public static void onServerStarted(ServerStartedEvent e) {
        try {
            // Loading waits until a server exists because it needs the server instance; a failure
            // is logged and startup continues.
            BridgeConfig.loadServerSide(e.getServer());
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] config load on start failed: {}", t.toString());
        }
    }

    /**
     * Sends a fresh {@link ConfigSyncPacket} snapshot to every online player.
     * Installed as the {@link BridgeConfig} broadcast hook.
     */
    public static void broadcastConfigToAll() {
        try {
            var server = ServerLifecycleHooks.getCurrentServer();
            // With no running server the broadcast does nothing.
            if (server == null) return;
            // One snapshot packet is built and reused for every player.
            var pkt = new ConfigSyncPacket(BridgeConfig.snapshot());
            for (var sp : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] config broadcast failed: {}", t.toString());
        }
    }

    public static void onRegister(RegisterPayloadHandlersEvent event) {
        // "1" is the protocol version string under which all three payloads are registered;
        // changing it changes the version both sides compare.
        PayloadRegistrar reg = event.registrar("1");
        reg.playToClient(
            PortalAttachmentPacket.TYPE,
            PortalAttachmentPacket.STREAM_CODEC,
            (msg, ctx) -> {
                // The gate is checked before queueing; when it is off, the frame is dropped
                // without reaching the tracker.
                if (!fluidTracking()) return;
                // enqueueWork moves the tracker call onto the main thread instead of running it on
                // the network thread.
                ctx.enqueueWork(() -> {
                    try {
                        // The tracker is loaded by name when a packet arrives, so this class has
                        // no direct link to the client tracker class.
                        Class<?> cls = Class.forName(
                            "com.selsarex.network.client.ClientFluidTracker");
                        // Calls a static onPacket(PortalAttachmentPacket) with a null receiver; a
                        // missing class or method, or an exception inside it, is logged per
                        // packet.
                        cls.getMethod("onPacket", PortalAttachmentPacket.class)
                           .invoke(null, msg);
                    } catch (Throwable t) {
                        LOG.warn("[BRIDGE-NET] client tracker invoke failed: {}", t.toString());
                    }
                });
            }
        );
        reg.playToClient(
            ContraptionAttachmentPacket.TYPE,
            ContraptionAttachmentPacket.STREAM_CODEC,
            (msg, ctx) -> {
                if (!fluidTracking()) return;
                ctx.enqueueWork(() -> {
                    try {
                        Class<?> cls = Class.forName(
                            "com.selsarex.network.client.ClientContraptionTracker");
                        cls.getMethod("onPacket", ContraptionAttachmentPacket.class)
                           .invoke(null, msg);
                    } catch (Throwable t) {
                        LOG.warn("[BRIDGE-NET] client contraption tracker invoke failed: {}", t.toString());
                    }
                });
            }
        );
        // Config sync is not gated by fluid tracking, and the snapshot is applied on the main
        // thread.
        reg.playToClient(
            ConfigSyncPacket.TYPE,
            ConfigSyncPacket.STREAM_CODEC,
            (msg, ctx) -> ctx.enqueueWork(() -> BridgeConfig.applyServerSnapshot(msg.entries()))
        );
        // Logs the flag as it reads at registration time, which can differ from its value once
        // config is loaded or synced.
        LOG.info("[BRIDGE-NET] packets registered (PortalAttachment, ContraptionAttachment, ConfigSync); fluid_tracking={}",
            fluidTracking());
    }

    /** Server-side helper: broadcast a contraption ATTACH to all players. */
    public static void broadcastContraptionAttach(UUID portalUuid, UUID contraptionUuid,
                                                   Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH,
                                                   MinecraftServer server) {
        // Nothing is queued when the gate is off, so clients that miss frames catch up only
        // through the login resync.
        if (!fluidTracking() || server == null) return;
        try {
            // attach reads the components of all three vectors, so a null vector throws here and
            // is logged instead of sending.
            ContraptionAttachmentPacket pkt = ContraptionAttachmentPacket.attach(
                portalUuid, contraptionUuid, localPos, localAxisW, localAxisH);
            for (var sp : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] broadcastContraptionAttach failed: {}", t.toString());
        }
    }

    /** Server-side helper: broadcast a contraption DETACH to all players. */
    public static void broadcastContraptionDetach(UUID portalUuid, MinecraftServer server) {
        if (!fluidTracking() || server == null) return;
        try {
            // A detach frame carries only the portal id; the other fields are zero-filled by the
            // factory.
            ContraptionAttachmentPacket pkt = ContraptionAttachmentPacket.detach(portalUuid);
            for (var sp : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] broadcastContraptionDetach failed: {}", t.toString());
        }
    }

    /**
     * Server-side helper: broadcast an ATTACH packet to all online players.
     * Pulls pair name, pair suffix and return portal id from {@link SableAttachment}.
     * No-op when fluid tracking is off.
     */
    public static void broadcastAttach(UUID portalUuid, UUID sableSubLevelId,
                                       Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH,
                                       MinecraftServer server) {
        if (!fluidTracking() || server == null) return;
        try {
            // These defaults are sent when the snapshot has no entry for this portal.
            String pairName = "";
            int pairSuffix = 0;
            UUID returnPortalId = null;
            // Pair metadata comes from the attachment snapshot; failures
            // fall back to the defaults above.
            try {
                var map = SableAttachment.attachedSnapshot();
                var att = map.get(portalUuid);
                if (att != null) {
                    // A null pair name is sent as an empty string, the same normalization the
                    // login resync applies.
                    pairName = att.pairName != null ? att.pairName : "";
                    pairSuffix = att.pairSuffix;
                    returnPortalId = att.returnPortalId;
                }
            } catch (Throwable ignored) {}

            PortalAttachmentPacket pkt = PortalAttachmentPacket.attach(
                portalUuid,
                sableSubLevelId, localPos, localAxisW, localAxisH,
                pairName, pairSuffix, returnPortalId
            );
            for (var sp : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] broadcastAttach failed: {}", t.toString());
        }
    }

    /** Server-side helper: broadcast a DETACH packet to all online players. */
    public static void broadcastDetach(UUID portalUuid, MinecraftServer server) {
        if (!fluidTracking() || server == null) return;
        try {
            PortalAttachmentPacket pkt = PortalAttachmentPacket.detach(portalUuid);
            for (var sp : server.getPlayerList().getPlayers()) {
                PacketDistributor.sendToPlayer(sp, pkt);
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] broadcastDetach failed: {}", t.toString());
        }
    }

    /**
     * On player login: push the current server config snapshot, and (if fluid
     * tracking is on) replay all current Sable and contraption attachments.
     */
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players can receive packets; any other entity type is ignored.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;

        // Config is synced even when fluid tracking is off.
        try {
            // The config snapshot is sent before the flag check, so every joining player gets it
            // even when attachments are not replayed.
            PacketDistributor.sendToPlayer(sp, new ConfigSyncPacket(BridgeConfig.snapshot()));
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] config sync to {} failed: {}", sp.getName().getString(), t.toString());
        }

        // This is the server's own flag; when it is off, no attachment frames are sent to the
        // joining player.
        if (!fluidTracking()) return;

        // Separate try blocks let a failure in the Sable replay still allow the contraption replay
        // below.
        try {
            var map = SableAttachment.attachedSnapshot();
            int sentSable = 0;
            // Each current attachment becomes one attach frame sent only to the joining player,
            // not broadcast.
            for (var e : map.entrySet()) {
                var a = e.getValue();
                PortalAttachmentPacket pkt = PortalAttachmentPacket.attach(
                    e.getKey(),
                    a.subId, a.localPos, a.localAxisW, a.localAxisH,
                    a.pairName != null ? a.pairName : "",
                    a.pairSuffix,
                    a.returnPortalId
                );
                PacketDistributor.sendToPlayer(sp, pkt);
                sentSable++;
            }
            // Logs only when at least one frame was sent.
            if (sentSable > 0) {
                LOG.info("[BRIDGE-NET] login resync: sent {} sable attachment(s) to {}",
                    sentSable, sp.getName().getString());
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] login resync (sable) failed: {}", t.toString());
        }

        try {
            var map = ContraptionAttachment.attachedSnapshot();
            int sentContraption = 0;
            for (var e : map.entrySet()) {
                var a = e.getValue();
                PacketDistributor.sendToPlayer(sp, ContraptionAttachmentPacket.attach(
                    e.getKey(), a.contraptionEntityId,
                    a.localPos, a.localAxisW, a.localAxisH));
                sentContraption++;
            }
            if (sentContraption > 0) {
                LOG.info("[BRIDGE-NET] login resync: sent {} contraption attachment(s) to {}",
                    sentContraption, sp.getName().getString());
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-NET] login resync (contraption) failed: {}", t.toString());
        }
    }
}

/*
 * Mod entry point. The constructor logs which features are enabled, then calls `register` on each
 * subsystem in turn, passing the mod event bus to those that need it. Client-only registrations
 * are limited to the client distribution. When the phase1 property is set, a server tick listener
 * samples every `LOG_INTERVAL_TICKS` ticks. On each sample it checks every level's Sable
 * sub-levels against the positions of portal entities. Two static structures, the overlap keys and
 * the per-dimension counts, carry state from one sample to the next, so only changes are logged:
 * overlaps that start, overlaps that end, and shifts in the per-dimension totals.
 */
package com.selsarex.detect;

import com.selsarex.sable.MirrorMode;
import com.selsarex.sable.SableAttachment;
import com.selsarex.sable.SableImpulseQueue;
import com.selsarex.sable.VelocityTransfer;
import com.selsarex.xdim.XDimTransit;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * IPL Sable Bridge Universal -- mod entry point.
 *
 * Phase 1: cross-detection event log only. Read-only, enabled with
 *   -Dselsarex.phase1=true. Portals, Sub-Levels and their
 *   bounding-box overlaps get logged every LOG_INTERVAL_TICKS server ticks.
 */
@Mod("selsarex")
public class DetectionMod {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge");

    private static final String P1_KEY = "selsarex.phase1";
    /**
     * Read once at class load; changing the system property later has no effect.
     */
    private static final boolean PHASE1_ENABLED =
        "true".equalsIgnoreCase(System.getProperty(P1_KEY, "false"));

    /** Cadence for Phase-1 sampling: controlled by shared profile. */
    private static final int LOG_INTERVAL_TICKS =
        SableAttachment.LEAN ? 300 : 100;

    /**
     * Ticks since the last sample; reset to 0 each time a sample runs.
     */
    private static int tickCounter = 0;
    /** Track previously-observed overlaps so we can emit on/off transitions. */
    private static final Set<String> previousOverlaps =
        new HashSet<>();
    /** Per-dimension previous counts -- log only when the counts change. */
    private static final java.util.Map<String, int[]> previousDimCounts =
        new java.util.HashMap<>();

    /**
     * Item and networking registration take the mod event bus passed in here; the tick-based
     * subsystems attach to the global NeoForge bus instead.
     */
    public DetectionMod(IEventBus modEventBus) {
        com.selsarex.BridgeArtifact.emit();
        com.selsarex.util.VersionRecommend.check();
        com.selsarex.BridgeItems.register(modEventBus);
        LOG.info("[BRIDGE] IPL Sable Bridge Universal v1.7.10 loaded (" +
            (SableAttachment.LEAN
                ? "LEAN profile \u2014 10 Hz tick, low-spec target"
                : "default profile \u2014 20 Hz tick")
            + "; " + SableAttachment.LEAN_REASON + ")");
        LOG.info("[BRIDGE] fluid_tracking: {}",
            com.selsarex.network.BridgeNetworking.fluidTracking()
                ? "ENABLED (client-side per-frame portal pose update)"
                : "off (set via /iplsable config set fluid_tracking true, or -Dselsarex.fluid_tracking=true)");
        LOG.info("[BRIDGE] cast bridge: active");
        LOG.info("[BRIDGE] incompat-warning suppress: active");
        LOG.info("[BRIDGE] phase1 detection: {}",
            PHASE1_ENABLED ? "ENABLED" : "disabled (set -Dselsarex.phase1=true)");
        LOG.info("[BRIDGE] phase2 detect: {}, teleport: {}",
            XDimTransit.DETECT ? "ENABLED" : "off",
            XDimTransit.TELEPORT ? "ENABLED" : "off");
        LOG.info("[BRIDGE] phase3 attach: {}",
            SableAttachment.ATTACH ? "ENABLED" : "off");
        // The tick listener is only attached when phase1 is enabled, so `onServerTick` needs no
        // flag check of its own.
        if (PHASE1_ENABLED) {
            NeoForge.EVENT_BUS.addListener(DetectionMod::onServerTick);
        }
        // Register Phase-2 cross-dim transit.
        XDimTransit.register();
        // Register Phase-3 sub-level attach tick hook.
        SableAttachment.register();
        SableImpulseQueue.register();
        VelocityTransfer.register();
        MirrorMode.register();
        // Per-entity portal traversal + velocity transfer.
        // Gated internally on selsarex.physics_teleport.
        com.selsarex.crossing.EntityCrossing.register();
        com.selsarex.flywheel.FlywheelBridge.register();
        // Phase 6: contraption attachment; a failure here must not stop the rest.
        try { com.selsarex.contraption.ContraptionAttachment.register(); }
        catch (Throwable t) { LOG.warn("[BRIDGE] Phase 6 register failed: {}", t.toString()); }
        com.selsarex.carrier.PortalCarrierTracker.register();
        // /iplsable commands.
        com.selsarex.command.IPLSableCommand.register();
        com.selsarex.BridgeWelcomeMessage.register();
        com.selsarex.BridgeWandHandlers.register();
        com.selsarex.network.BridgeNetworking.register(modEventBus);
        // Client-only classes: skipped on a dedicated server.
        if (net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
            com.selsarex.network.client.PortalPairWandHandler.register();
            com.selsarex.network.client.ClientFluidTracker.register();
            com.selsarex.network.client.ClientContraptionTracker.register();
            com.selsarex.network.client.GlueOverlayRenderer.register();
            com.selsarex.network.client.DebugMarkRenderer.register();
            com.selsarex.network.client.PortalDebugMarkClient.register();
        }
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Pre-increment: with an interval of 100, ticks 1 to 99 return early and tick 100 samples,
        // giving one sample per 100 ticks (300 under the LEAN profile).
        if (++tickCounter < LOG_INTERVAL_TICKS) return;
        tickCounter = 0;
        MinecraftServer server = event.getServer();
        // The counter is reset before the null check, so a null server just costs one sample.
        if (server == null) return;

        Set<String> currentOverlaps = new HashSet<>();

        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container;
            try {
                // A level whose container lookup throws is skipped silently rather than stopping
                // the scan of the other levels.
                container = SubLevelContainer.getContainer(level);
            } catch (Throwable t) {
                continue;
            }
            if (container == null) continue;

            List<? extends SubLevel> subLevels = container.getAllSubLevels();
            // Levels without sub-levels are skipped before counting. Their per-dimension counts
            // are neither logged nor updated, so a dimension that loses all its sub-levels keeps
            // its last logged totals.
            if (subLevels.isEmpty()) continue;

            int portalCount = 0;
            int overlapCount = 0;
            for (Entity e : level.getAllEntities()) {
                if (!(e instanceof Portal portal)) continue;
                portalCount++;
                Vec3 pos = portal.position();
                for (SubLevel sub : subLevels) {
                    BoundingBox3dc b = sub.boundingBox();
                    // Only the portal's position point is tested, against inclusive box bounds. A
                    // portal whose surface crosses a sub-level but whose position lies outside the
                    // box is not counted.
                    if (pos.x < b.minX() || pos.x > b.maxX()) continue;
                    if (pos.y < b.minY() || pos.y > b.maxY()) continue;
                    if (pos.z < b.minZ() || pos.z > b.maxZ()) continue;
                    overlapCount++;
                    // One key per portal/sub-level pair. A portal inside two sub-levels yields two
                    // keys, and `overlapCount` counts pairs, not portals.
                    String key = portal.getUUID() + ":" + sub.getUniqueId();
                    currentOverlaps.add(key);
                    // Only new pairs are logged; a key already seen in the previous sample stays
                    // silent.
                    if (!previousOverlaps.contains(key)) {
                        LOG.info("[BRIDGE] portal {} entered sub-level {} bbox",
                            portal.getUUID(), sub.getUniqueId());
                    }
                }
            }
            String dimKey = level.dimension().location().toString();
            // Order is portals, sub-levels, overlaps; it is compared element by element with the
            // previous sample for this dimension.
            int[] current = new int[]{portalCount, subLevels.size(), overlapCount};
            int[] prev = previousDimCounts.get(dimKey);
            // The first sample for a dimension always logs, because there is no previous entry
            // yet.
            if (prev == null || prev[0] != current[0] || prev[1] != current[1] || prev[2] != current[2]) {
                LOG.info("[BRIDGE] dim {}: {} portal(s), {} sub-level(s), {} overlapping pair(s)",
                    dimKey, portalCount, subLevels.size(), overlapCount);
                previousDimCounts.put(dimKey, current);
            }
        }

        // Runs after every level has been scanned. A pair reported in the previous sample is
        // logged as ended if it was not seen anywhere this time, which includes a level skipped
        // because it had no sub-levels.
        for (String prev : previousOverlaps) {
            if (!currentOverlaps.contains(prev)) {
                LOG.info("[BRIDGE] portal-sub overlap ended: {}", prev);
            }
        }
        // The field is final, so its contents are replaced in place to carry this sample's
        // overlaps into the next one.
        previousOverlaps.clear();
        previousOverlaps.addAll(currentOverlaps);
    }
}

/*
 * Logs the configuration at load and, when the phase-1 property is set, scans every server level
 * every LOG_INTERVAL_TICKS ticks for Portal entities whose position lies inside a sub-level
 * bounding box. Two pieces of static state persist between scans: the set of portal:sub-level
 * overlap keys from the last scan and a per-dimension count triple. Together they make the scan
 * log only new overlaps, ended overlaps and changed counts. The constructor registers phase 2,
 * phase 3 and the command whether or not the phase-1 flag is set.
 */
package com.selsarex.phase1;

import com.selsarex.command.IPLSableCommand;
import com.selsarex.network.BridgeNetworking;
import com.selsarex.phase2.Phase2TeleportMod;
import com.selsarex.phase3.Phase3PortalAttachmentMod;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
 * Main bridge mod entrypoint. Periodic overlap logger — provides visibility
 * into portal/sub-level interaction across dimensions.
 */
@Mod("selsarex")
public class Phase1DetectionMod {
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge");

    /**
     * Enable the verbose Phase 1 overlap-detection logger. Default disabled.
     * Set via JVM arg: -Dselsarex.phase1=true
     */
    private static final boolean PHASE1_ENABLED =
        "true".equalsIgnoreCase(System.getProperty("selsarex.phase1", "false"));

    /**
     * Ticks between scans of portal-in-bbox state (only used when Phase 1
     * verbose logging is enabled). Longer under the LEAN profile.
     */
    private static final int LOG_INTERVAL_TICKS = Phase3PortalAttachmentMod.LEAN ? 300 : 100;

    /**
     * Counts server ticks since the last scan and is reset when it reaches LOG_INTERVAL_TICKS, so
     * with the default of 100 a scan runs on every 100th Post tick.
     */
    private static int tickCounter = 0;
    /**
     * Keys of the form portalUuid:subLevelUuid found inside a bbox on the previous scan; compared
     * with the new scan to log entries and exits, then replaced as a whole.
     */
    private static final Set<String> previousOverlaps = new HashSet<>();
    /** Per-dim state snapshot so log lines only fire on actual changes. */
    private static final Map<String, int[]> previousDimCounts = new HashMap<>();

    public Phase1DetectionMod(IEventBus modBus) {
        LOG.info("[BRIDGE] IPL Sable Bridge Universal v1.5.5 loaded ({}; {})",
            Phase3PortalAttachmentMod.LEAN
                ? "LEAN profile — 10 Hz tick, low-spec target"
                : "default profile — 20 Hz tick",
            Phase3PortalAttachmentMod.LEAN_REASON);
        LOG.info("[BRIDGE] fluid_tracking: {}",
            BridgeNetworking.FLUID_TRACKING
                ? "ENABLED (client-side per-frame portal pose update)"
                : "off (set -Dselsarex.fluid_tracking=true to enable)");
        LOG.info("[BRIDGE] cast bridge: active");
        LOG.info("[BRIDGE] incompat-warning suppress: active");
        LOG.info("[BRIDGE] phase1 detection: {}", PHASE1_ENABLED
            ? "ENABLED"
            : "disabled (set -Dselsarex.phase1=true)");
        LOG.info("[BRIDGE] phase2 detect: {}, teleport: {}",
            Phase2TeleportMod.DETECT ? "ENABLED" : "off",
            Phase2TeleportMod.TELEPORT ? "ENABLED" : "off");
        LOG.info("[BRIDGE] phase3 attach: {}",
            Phase3PortalAttachmentMod.ATTACH ? "ENABLED" : "off");
        // The tick listener is added only when the flag is on, so with it off onServerTick never
        // runs and the state fields stay empty.
        if (PHASE1_ENABLED) {
            NeoForge.EVENT_BUS.addListener(Phase1DetectionMod::onServerTick);
        }
        // Phase 2 always registers — it's a no-op unless either system property
        // is set.
        Phase2TeleportMod.register();
        Phase3PortalAttachmentMod.register();
        IPLSableCommand.register();
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (++tickCounter < LOG_INTERVAL_TICKS) return;
        tickCounter = 0;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        Set<String> currentOverlaps = new HashSet<>();

        // Per-dim summary only emitted on state change; idle dims stay silent.
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer ssc;
            // A failing container lookup is swallowed and only that level is skipped, so the
            // remaining levels are still scanned.
            try {
                ssc = SubLevelContainer.getContainer(level);
            } catch (Throwable t) { continue; }
            if (ssc == null) continue;

            List<SubLevel> subs = ssc.getAllSubLevels();
            // Levels without sub-levels are skipped before portals are counted, so their dimension
            // snapshot is neither logged nor updated.
            if (subs.isEmpty()) continue;

            int portalCount = 0;
            int overlapCount = 0;

            for (Entity ent : level.getAllEntities()) {
                if (!(ent instanceof Portal p)) continue;
                portalCount++;
                Vec3 pp = p.position();
                for (SubLevel sub : subs) {
                    BoundingBox3dc bb = sub.boundingBox();
                    // Inclusive test on the portal's position point, not its bounding box: a point
                    // exactly on a face counts as inside. Every sub-level is tested, so a portal
                    // inside two overlapping boxes adds two to overlapCount.
                    boolean inside = !(pp.x < bb.minX() || pp.x > bb.maxX()
                                    || pp.y < bb.minY() || pp.y > bb.maxY()
                                    || pp.z < bb.minZ() || pp.z > bb.maxZ());
                    if (inside) {
                        overlapCount++;
                        String key = p.getUUID() + ":" + sub.getUniqueId();
                        currentOverlaps.add(key);
                        // Logs only when this pair was absent last scan, so a portal that stays
                        // inside is reported once.
                        if (!previousOverlaps.contains(key)) {
                            LOG.info("[BRIDGE] portal {} entered sub-level {} bbox",
                                p.getUUID(), sub.getUniqueId());
                        }
                    }
                }
            }

            // Dim-state snapshot: only log when the (portals, subs, overlaps)
            // triple differs from the last scan.
            String dimKey = level.dimension().location().toString();
            int[] curr = new int[]{portalCount, subs.size(), overlapCount};
            int[] prev = previousDimCounts.get(dimKey);
            // A dimension's first scan has no snapshot and always logs; afterwards {2,1,0}
            // followed by {2,1,1} logs, while a repeated {2,1,1} stays silent.
            if (prev == null
                    || prev[0] != curr[0] || prev[1] != curr[1] || prev[2] != curr[2]) {
                LOG.info("[BRIDGE] dim {}: {} portal(s), {} sub-level(s), {} overlapping pair(s)",
                    dimKey, portalCount, subs.size(), overlapCount);
                previousDimCounts.put(dimKey, curr);
            }
        }

        // Runs after all levels, so a key whose level was skipped this scan (no container or no
        // sub-levels) is also reported as ended.
        for (String key : previousOverlaps) {
            if (!currentOverlaps.contains(key)) {
                LOG.info("[BRIDGE] portal-sub overlap ended: {}", key);
            }
        }
        // Replacing rather than merging means the next scan compares only against this scan's
        // pairs, so an ended overlap is reported once.
        previousOverlaps.clear();
        previousOverlaps.addAll(currentOverlaps);
    }
}

package com.selsarex.phase2;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Phase 2 — sub-level plane-crossing detection and teleportation.
 *
 * <p>System properties:
 * <ul>
 *   <li>{@code -Dselsarex.phase2.detect=true} — log when a sub-level's
 *       bbox intersects a portal AND the sub-level's center has crossed to the
 *       portal's back side.</li>
 *   <li>{@code -Dselsarex.phase2.teleport=true} — perform the actual
 *       teleport once detected. <b>Use with caution:</b> this modifies world
 *       state.</li>
 * </ul>
 *
 * <p>Details:
 * <ul>
 *   <li>Scan interval of 10 ticks.</li>
 *   <li>Forward-side test: {@code (sub_center - portal_pos) · portal.normal > 0}.</li>
 *   <li>Per-sublevel cooldown so we don't double-teleport the same plot.</li>
 *   <li>Teleport algorithm: save plot → delete entities → allocate dest
 *       sub-level via {@code allocateNewSubLevel(destPose)}, pose transformed +
 *       orientation rotated by portal's quaternion → load plot into dest →
 *       velocity transfer → remove src.</li>
 * </ul>
 */
public final class Phase2TeleportMod {

    private static final Logger LOG =
        LoggerFactory.getLogger("iplsable-bridge-p2");

    /** Detect-only flag. Set via {@code -Dselsarex.phase2.detect=true}. */
    public static final boolean DETECT =
        "true".equalsIgnoreCase(System.getProperty("selsarex.phase2.detect", "false"));

    /** Teleport flag. Set via {@code -Dselsarex.phase2.teleport=true}. */
    public static final boolean TELEPORT =
        "true".equalsIgnoreCase(System.getProperty("selsarex.phase2.teleport", "false"));

    /** Scan tick rate. 10 ticks = 0.5s. */
    private static final int TICK_INTERVAL = 10;

    /** Cooldown ticks per recently-teleported sub-level. */
    private static final int COOLDOWN_TICKS = 100; // 5 seconds

    /**
     * Counts server ticks toward the next scan. Cooldown decay runs separately on every tick.
     */
    private static int tickCounter = 0;
    /** sub-level UUID → remaining cooldown ticks. */
    private static final Map<UUID, Integer> recentlyTeleported = new ConcurrentHashMap<>();

    /** Wires the tick handler. */
    public static void register() {
        // With both flags off the listener is never added, so no per-tick work happens.
        if (!DETECT && !TELEPORT) return; // no-op when both flags are off
        NeoForge.EVENT_BUS.addListener(Phase2TeleportMod::onServerTick);
        LOG.info("[BRIDGE-P2] phase 2 mod registered: detect={}, teleport={}",
            DETECT, TELEPORT);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        // Decay cooldowns.
        if (!recentlyTeleported.isEmpty()) {
            // Runs every tick, before the scan gate, so cooldowns are measured in ticks, not
            // scans. setValue returns the value before the decrement, so an entry put at 100 is
            // removed on the 101st tick.
            recentlyTeleported.entrySet().removeIf(entry -> entry.setValue(entry.getValue() - 1) <= 0);
        }

        if (++tickCounter < TICK_INTERVAL) return;
        tickCounter = 0;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer ctr;
            try {
                ctr = SubLevelContainer.getContainer(level);
            } catch (Throwable t) {
                continue;
            }
            if (ctr == null) continue;

            List<SubLevel> subs = ctr.getAllSubLevels();
            if (subs.isEmpty()) continue;

            // Collect portals in this level.
            List<Portal> portals = new ArrayList<>();
            for (Entity ent : level.getAllEntities()) {
                if (ent instanceof Portal p) portals.add(p);
            }
            if (portals.isEmpty()) continue;

            for (SubLevel sub : subs) {
                if (!(sub instanceof ServerSubLevel ssub)) continue;
                // A sub-level on cooldown is skipped for both detection logging and teleport.
                if (recentlyTeleported.containsKey(ssub.getUniqueId())) continue;

                BoundingBox3dc bb = sub.boundingBox();
                // Converted to a vanilla AABB so it can be intersected with the portal's entity
                // box.
                AABB subAabb = new AABB(bb.minX(), bb.minY(), bb.minZ(),
                                        bb.maxX(), bb.maxY(), bb.maxZ());
                Vec3 subCenter = subAabb.getCenter();

                for (Portal portal : portals) {
                    if (!subAabb.intersects(portal.getBoundingBox())) continue;
                    // Both tests must pass: boxes overlapping is not enough without the center
                    // having crossed to the back side.
                    if (!isPastPortalPlane(subCenter, portal)) continue;

                    handleCrossing(ssub, portal, level, ctr);
                    // Only the first matching portal in entity order is handled for this sub-level
                    // in a scan.
                    break; // one crossing per sub-level per scan
                }
            }
        }
    }

    /**
     * Test whether the sub-level center is behind the portal: things enter
     * from the front (the side of {@code portal.getNormal()}) and cross to the back.
     *
     * <p>If sub is at portal_pos - epsilon * normal, dot is -epsilon. Zero or
     * positive means it hasn't crossed the plane yet — skip.
     */
    private static boolean isPastPortalPlane(Vec3 subCenter, Portal portal) {
        // The test is strict: a center exactly on the plane is not past it. Only the sign of the
        // dot product matters, so the normal's length does not affect the result.
        Vec3 portalPos = portal.position();
        Vec3 normal;
        try {
            normal = portal.getNormal();
        } catch (Throwable t) {
            return false;
        }
        Vec3 toSub = subCenter.subtract(portalPos);
        return toSub.dot(normal) < 0.0;
    }

    private static void handleCrossing(
        ServerSubLevel srcSub,
        Portal portal,
        ServerLevel srcWorld,
        ServerSubLevelContainer srcCtr
    ) {
        UUID srcId = srcSub.getUniqueId();
        // This maps the pose origin, not the bounding-box center used by the plane test.
        Vec3 sourcePos = new Vec3(
            srcSub.logicalPose().position().x(),
            srcSub.logicalPose().position().y(),
            srcSub.logicalPose().position().z());
        Vec3 destPos;
        try {
            destPos = portal.transformPoint(sourcePos);
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P2] transformPoint failed for portal {}: {}",
                portal.getUUID(), t.toString());
            return;
        }
        // A null or non-server destination fails the instanceof check and is skipped with a
        // warning.
        Level destWorldBase = portal.getDestWorld();
        if (!(destWorldBase instanceof ServerLevel destWorld)) {
            LOG.warn("[BRIDGE-P2] portal {} dest world is not a ServerLevel ({}), skipping",
                portal.getUUID(), destWorldBase);
            return;
        }

        if (DETECT) {
            LOG.info(
                "[BRIDGE-P2] *** CROSSING *** sub-level {} src={} portal={} -> dst dim={} dst pos={}",
                srcId, sourcePos, portal.getUUID(),
                destWorld.dimension().location(), destPos);
        }

        // Detect-only mode still sets the cooldown, so one sub-level logs at most once per
        // cooldown.
        if (!TELEPORT) {
            // Detect-only mode — record cooldown so repeated logs don't spam.
            recentlyTeleported.put(srcId, COOLDOWN_TICKS);
            return;
        }

        // ── Teleport ──────────────────────────────────────────
        ServerSubLevel allocated = null;
        try {
            // This is not wrapped separately. A throw here lands in the outer catch and is logged
            // as a mid-flight failure.
            ServerSubLevelContainer destCtr = SubLevelContainer.getContainer(destWorld);
            if (destCtr == null) {
                LOG.warn("[BRIDGE-P2] dest container null, aborting");
                return;
            }

            // 1. Save source plot.
            ServerLevelPlot srcPlot = srcSub.getPlot();
            // Captured before removal, because step 7 identifies the source by these plot
            // coordinates.
            ChunkPos srcPlotCoord = srcPlot.plotPos;
            // The save must happen before entities are deleted and before the source is removed.
            CompoundTag savedTag = srcPlot.save();
            LOG.info("[BRIDGE-P2] saved src plot state, {} bytes (estimated)",
                savedTag.size());

            // 2. Remove all entities in the source sub-level before the
            //    blocks are transplanted.
            srcSub.deleteAllEntities();

            // 3. Allocate dest sub-level at the desired world-space pose.
            //    Position = portal-transformed pose;
            //    orientation = portal quaternion * source orientation.
            Pose3d destPose = new Pose3d();
            destPose.position().set(destPos.x, destPos.y, destPos.z);
            DQuaternion portalRotD = null;
            try { portalRotD = portal.getRotationD(); } catch (Throwable ignored) {}
            // Identity is used when the portal rotation is unavailable, so orientation and
            // velocities keep their source values.
            Quaterniond portalRot = portalRotD != null
                ? new Quaterniond(portalRotD.x, portalRotD.y, portalRotD.z, portalRotD.w)
                : new Quaterniond();
            Quaterniond srcOr = new Quaterniond(srcSub.logicalPose().orientation());
            // The product applies the source orientation first, then the portal rotation. A portal
            // turning 90° about Y with an identity source gives a destination turned 90° about Y.
            Quaterniond destOr = new Quaterniond(portalRot).mul(srcOr);
            destPose.orientation().set(destOr);
            var rawDest = destCtr.allocateNewSubLevel(destPose);
            // If this aborts, step 2 has already run on the source sub-level.
            if (!(rawDest instanceof ServerSubLevel destSub)) {
                LOG.warn("[BRIDGE-P2] allocated dest is not ServerSubLevel, aborting");
                return;
            }

            // 4. Load source NBT into the freshly-allocated dest plot.
            allocated = destSub;
            destSub.getPlot().load(savedTag);

            // 5. Transform velocity by portal rotation.
            Vector3d dstLinVel = new Vector3d(srcSub.latestLinearVelocity);
            // Velocities are directions, so they are rotated only, never translated.
            dstLinVel.rotate(portalRot);
            destSub.latestLinearVelocity.set(dstLinVel);
            Vector3d dstAngVel = new Vector3d(srcSub.latestAngularVelocity);
            dstAngVel.rotate(portalRot);
            destSub.latestAngularVelocity.set(dstAngVel);

            // 6. Tag the dest sub-level as split-from-src.
            try {
                // A failure here is logged at debug, and the teleport continues.
                destSub.setSplitFrom(srcSub, srcSub.logicalPose());
            } catch (Throwable t) {
                LOG.debug("[BRIDGE-P2] setSplitFrom failed (non-fatal): {}", t.toString());
            }

            // 7. Remove source.
            srcCtr.removeSubLevel(srcPlotCoord.x, srcPlotCoord.z, SubLevelRemovalReason.REMOVED);

            // The destination also gets a cooldown. Otherwise it could cross a portal again on the
            // very next scan.
            recentlyTeleported.put(srcId, COOLDOWN_TICKS);
            recentlyTeleported.put(destSub.getUniqueId(), COOLDOWN_TICKS);
            LOG.info("[BRIDGE-P2] TELEPORT COMPLETE: {} -> {} in dim {}",
                srcId, destSub.getUniqueId(), destWorld.dimension().location());
        } catch (Throwable t) {
            // A failure after step 2 cannot bring the deleted entities back. The stack trace is
            // logged, the allocated destination is removed again, and the source waits out a
            // cooldown instead of being tried (and a destination allocated) again on the next scan.
            LOG.error("[BRIDGE-P2] teleport failed mid-flight for sub-level {}: {}",
                srcId, t.toString(), t);
            if (allocated != null) SubLevelContainer.<ServerSubLevelContainer>getContainer(destWorld).removeSubLevel(
                allocated.getPlot().plotPos.x, allocated.getPlot().plotPos.z, SubLevelRemovalReason.REMOVED);
            recentlyTeleported.put(srcId, COOLDOWN_TICKS);
        }
    }
}

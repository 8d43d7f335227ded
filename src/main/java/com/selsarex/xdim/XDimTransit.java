/*
 * Carries physics sub-levels through portal entities into another dimension on the server. Every
 * server tick counts down per-sub-level cooldowns, and every tenth tick each level's sub-levels
 * are tested against that level's portals. The first portal whose box overlaps a sub-level, with
 * the sub-level's center behind its plane, goes to handleCrossing. That method logs the crossing
 * when DETECT is set; when TELEPORT is set it saves the source plot, allocates a sub-level at the
 * portal-mapped pose, loads the plot, carries over velocities and entities, then removes the
 * source. The shared cooldown map keeps handled sub-levels out of later scans for a while.
 */
package com.selsarex.xdim;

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
import net.minecraft.world.level.portal.DimensionTransition;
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

public final class XDimTransit {
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-xdim");

    /**
     * Both flags are read once from JVM system properties when the class loads; any value other
     * than "true", case ignored, leaves a flag off.
     */
    public static final boolean DETECT = "true".equalsIgnoreCase(
        System.getProperty("selsarex.phase2.detect", "false"));
    public static final boolean TELEPORT = "true".equalsIgnoreCase(
        System.getProperty("selsarex.phase2.teleport", "false"));

    /**
     * The scan runs once per this many server ticks.
     */
    private static final int TICK_INTERVAL = 10;
    /**
     * Ticks a handled sub-level is skipped; the countdown runs every tick, not only on scan ticks.
     */
    private static final int COOLDOWN_TICKS = 100;

    /**
     * Ticks since the last scan, reset to 0 when it reaches TICK_INTERVAL.
     */
    private static int tickCounter = 0;
    /**
     * Keyed by sub-level UUID, valued by remaining cooldown ticks.
     */
    private static final Map<UUID, Integer> recentlyTeleported = new ConcurrentHashMap<>();

    /**
     * With both flags off no listener is added, so nothing else in this class ever runs.
     */
    public static void register() {
        if (!DETECT && !TELEPORT) return;
        NeoForge.EVENT_BUS.addListener(XDimTransit::onServerTick);
        LOG.info("[BRIDGE-P2] phase 2 mod registered: detect={}, teleport={}", DETECT, TELEPORT);
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (!recentlyTeleported.isEmpty()) {
            // Count down cooldowns: an entry already at 0 or below is dropped, the rest lose one.
            recentlyTeleported.values().removeIf(v -> v <= 0);
            // An entry put at 100 drops to 0 after 100 ticks and is removed on the tick after
            // that, so roughly ten scans pass it by.
            recentlyTeleported.replaceAll((k, v) -> v - 1);
        }
        tickCounter++;
        // With an interval of 10, ticks 1 to 9 return here and tick 10 resets the counter and
        // scans.
        if (tickCounter < TICK_INTERVAL) return;
        tickCounter = 0;

        MinecraftServer server = event.getServer();
        if (server == null) return;

        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container;
            try {
                // A level whose container lookup throws is skipped so the other levels are still
                // scanned.
                container = SubLevelContainer.getContainer(level);
            } catch (Throwable t) {
                continue;
            }
            if (container == null) continue;

            List<SubLevel> subLevels = container.getAllSubLevels();
            if (subLevels.isEmpty()) continue;

            // Collect portal entities in this level; crossings are detected by
            // AABB overlap plus a check of which side of the portal plane the
            // sub-level center is on.
            List<Portal> portals = new ArrayList<>();
            // Portals are gathered once per level and reused for every sub-level in it.
            for (Entity e : level.getAllEntities()) {
                if (e instanceof Portal p) portals.add(p);
            }
            if (portals.isEmpty()) continue;

            for (SubLevel sublevel : subLevels) {
                if (!(sublevel instanceof ServerSubLevel serverSubLevel)) continue;
                // Sub-levels still cooling down are neither logged nor moved again.
                if (recentlyTeleported.containsKey(serverSubLevel.getUniqueId())) continue;

                BoundingBox3dc bb = sublevel.boundingBox();
                AABB sublevelAABB = new AABB(
                    bb.minX(), bb.minY(), bb.minZ(),
                    bb.maxX(), bb.maxY(), bb.maxZ()
                );
                // The center, not the whole box, decides the plane test, so a crossing fires only
                // once the sub-level is half through.
                Vec3 center = sublevelAABB.getCenter();

                for (Portal portal : portals) {
                    if (!sublevelAABB.intersects(portal.getBoundingBox())) continue;
                    if (!isPastPortalPlane(center, portal)) continue;
                    handleCrossing(serverSubLevel, portal, level, container);
                    // At most one crossing per sub-level per scan; the first matching portal in
                    // entity order wins.
                    break;
                }
            }
        }
    }

    /**
     * Returns true if the given world point lies behind the portal's plane (the negative side of
     * Portal.getNormal(), from Portal.position()): things enter from the front, the normal's side.
     */
    private static boolean isPastPortalPlane(Vec3 point, Portal portal) {
        // Example: portal at (0,64,0) with normal (0,0,1) and point (0,64,-2) gives dot -2, so
        // true; a point exactly on the plane gives 0 and false.
        Vec3 portalPos = portal.position();
        Vec3 normal;
        try {
            normal = portal.getNormal();
        } catch (Throwable t) {
            // A portal whose normal cannot be read counts as not crossed.
            return false;
        }
        Vec3 toPoint = point.subtract(portalPos);
        return toPoint.dot(normal) < 0;
    }

    /**
     * Position and velocity are kept in the sub-level's local frame so they can be re-expressed
     * against the destination pose.
     */
    private record CapturedEntity(
        Entity entity,
        Vec3 localPos,
        Vec3 localVel,
        float yRot,
        float xRot
    ) {}

    private static void handleCrossing(ServerSubLevel subLevel, Portal portal,
                                       ServerLevel sourceLevel, ServerSubLevelContainer sourceContainer) {
        UUID subLevelId = subLevel.getUniqueId();
        Vec3 sub_pos = new Vec3(
            subLevel.logicalPose().position().x(),
            subLevel.logicalPose().position().y(),
            subLevel.logicalPose().position().z()
        );
        Vec3 dest_pos;
        try {
            // If the mapping fails, no cooldown is set, so the same crossing is tried again on the
            // next scan.
            dest_pos = portal.transformPoint(sub_pos);
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P2] transformPoint failed for portal {}: {}", portal.getUUID(), t.toString());
            return;
        }
        Level destWorld = portal.getDestWorld();
        // As with a failed mapping, this return sets no cooldown.
        if (!(destWorld instanceof ServerLevel destLevel)) {
            LOG.warn("[BRIDGE-P2] portal {} dest world is not a ServerLevel ({}), skipping",
                portal.getUUID(), destWorld);
            return;
        }

        if (DETECT) {
            LOG.info("[BRIDGE-P2] *** CROSSING *** sub-level {} src={} portal={} -> dst dim={} dst pos={}",
                subLevelId, sub_pos, portal.getUUID(),
                destLevel.dimension().location(), dest_pos);
        }

        if (!TELEPORT) {
            // Detect-only mode still sets a cooldown, so a sub-level resting in a portal is logged
            // once per cooldown rather than on every scan.
            recentlyTeleported.put(subLevelId, COOLDOWN_TICKS);
            return;
        }

        ServerSubLevel allocated = null;
        try {
            ServerSubLevelContainer destContainer = SubLevelContainer.getContainer(destLevel);
            if (destContainer == null) {
                LOG.warn("[BRIDGE-P2] dest container null, aborting");
                return;
            }

            // Plot position, entities and saved plot are all taken before anything is allocated or
            // removed.
            ServerLevelPlot srcPlot = subLevel.getPlot();
            ChunkPos oldPlotPos = srcPlot.plotPos;
            List<CapturedEntity> capturedEntities = captureEntities(subLevel, sourceLevel);
            CompoundTag savedState = srcPlot.save();
            LOG.info("[BRIDGE-P2] saved src plot state, {} bytes (estimated)", savedState.size());

            Pose3d newPose = new Pose3d();
            newPose.position().set(dest_pos.x, dest_pos.y, dest_pos.z);

            // When the portal rotation cannot be read, the identity quaternion is used, so the
            // orientation passes through unrotated.
            DQuaternion portalRotation = null;
            try {
                portalRotation = portal.getRotationD();
            } catch (Throwable t) { /* fall through */ }

            Quaterniond portalQ;
            if (portalRotation != null) {
                portalQ = new Quaterniond(portalRotation.x, portalRotation.y, portalRotation.z, portalRotation.w);
            } else {
                portalQ = new Quaterniond();
            }

            Quaterniond subOrient = new Quaterniond(subLevel.logicalPose().orientation());
            // portalQ times subOrient rotates by the sub-level's own orientation first and then by
            // the portal's rotation.
            Quaterniond combined = new Quaterniond(portalQ).mul(subOrient);
            newPose.orientation().set(combined);

            // An unexpected allocation result returns before allocated is set, so there is nothing
            // to roll back.
            if (!(destContainer.allocateNewSubLevel(newPose) instanceof ServerSubLevel destSubLevel)) {
                LOG.warn("[BRIDGE-P2] allocated dest is not ServerSubLevel, aborting");
                return;
            }

            // Set before loading, so any later failure in the try removes this destination in the
            // catch.
            allocated = destSubLevel;
            destSubLevel.getPlot().load(savedState);

            // Velocities are copied and turned by the portal rotation alone, leaving the source
            // vectors unchanged.
            Vector3d vel = new Vector3d(subLevel.latestLinearVelocity);
            vel.rotate(portalQ);
            destSubLevel.latestLinearVelocity.set(vel);
            Vector3d angVel = new Vector3d(subLevel.latestAngularVelocity);
            angVel.rotate(portalQ);
            destSubLevel.latestAngularVelocity.set(angVel);

            // A failed split link is only logged; the teleport carries on without it.
            try {
                destSubLevel.setSplitFrom(subLevel, subLevel.logicalPose());
            } catch (Throwable t) {
                LOG.debug("[BRIDGE-P2] setSplitFrom failed (non-fatal): {}", t.toString());
            }

            // Entities are moved before the source is removed, using the plot coordinates captured
            // before saving.
            transferEntities(capturedEntities, newPose, destLevel);
            sourceContainer.removeSubLevel(oldPlotPos.x, oldPlotPos.z, SubLevelRemovalReason.REMOVED);

            recentlyTeleported.put(subLevelId, COOLDOWN_TICKS);
            // The new sub-level also gets a cooldown so it is not sent straight back through a
            // portal at the destination.
            recentlyTeleported.put(destSubLevel.getUniqueId(), COOLDOWN_TICKS);

            LOG.info("[BRIDGE-P2] TELEPORT COMPLETE: {} -> {} in dim {}",
                subLevelId, destSubLevel.getUniqueId(), destLevel.dimension().location());
        } catch (Throwable t) {
            LOG.error("[BRIDGE-P2] teleport failed mid-flight for sub-level {}: {}", subLevelId, t.toString(), t);
            // Roll back: the half-built destination goes, and the source waits out a cooldown
            // instead of being tried (and a destination allocated) again on the next scan.
            if (allocated != null) SubLevelContainer.<ServerSubLevelContainer>getContainer(destLevel).removeSubLevel(
                allocated.getPlot().plotPos.x, allocated.getPlot().plotPos.z, SubLevelRemovalReason.REMOVED);
            recentlyTeleported.put(subLevelId, COOLDOWN_TICKS);
        }
    }

    /**
     * Takes entities overlapping the sub-level's world box, skipping portals and passengers; an
     * entity whose local transform throws is left out, and a failure of the whole step returns
     * whatever was gathered so far.
     */
    private static List<CapturedEntity> captureEntities(ServerSubLevel subLevel, ServerLevel sourceLevel) {
        List<CapturedEntity> out = new ArrayList<>();
        try {
            BoundingBox3dc bb = subLevel.boundingBox();
            AABB aabb = new AABB(
                bb.minX(), bb.minY(), bb.minZ(),
                bb.maxX(), bb.maxY(), bb.maxZ()
            );
            // A null excluded entity means no entity is left out of the query.
            List<Entity> nearby = sourceLevel.getEntities((Entity) null, aabb);
            for (Entity e : nearby) {
                if (e instanceof Portal) continue;
                if (e.isPassenger()) continue;
                Vec3 worldPos = e.position();
                Vec3 localPos;
                Vec3 localVel;
                try {
                    localPos = subLevel.logicalPose().transformPositionInverse(worldPos);
                    localVel = subLevel.logicalPose().transformNormalInverse(e.getDeltaMovement());
                } catch (Throwable t) {
                    continue;
                }
                out.add(new CapturedEntity(e, localPos, localVel, e.getYRot(), e.getXRot()));
            }
            if (!out.isEmpty()) {
                LOG.info("[BRIDGE-P2] captured {} entit{} for cross-dim transfer",
                    out.size(), out.size() == 1 ? "y" : "ies");
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P2] entity capture failed: {}", t.toString());
        }
        return out;
    }

    /**
     * Each entity is placed by applying the new pose to its captured local position and velocity;
     * yaw and pitch are passed on as captured, not rotated.
     */
    private static void transferEntities(List<CapturedEntity> caps, Pose3d newPose, ServerLevel destLevel) {
        if (caps.isEmpty()) return;
        int transferred = 0;
        for (CapturedEntity cap : caps) {
            Entity e = cap.entity();
            // Entities removed since capture are skipped and not counted as transferred.
            if (e == null || e.isRemoved()) continue;
            try {
                Vec3 newWorldPos = newPose.transformPosition(cap.localPos());
                Vec3 newWorldVel = newPose.transformNormal(cap.localVel());
                DimensionTransition transition = new DimensionTransition(
                    destLevel,
                    newWorldPos,
                    newWorldVel,
                    cap.yRot(),
                    cap.xRot(),
                    DimensionTransition.DO_NOTHING
                );
                e.changeDimension(transition);
                transferred++;
            } catch (Throwable t) {
                LOG.warn("[BRIDGE-P2] entity transfer failed for {} ({}): {}",
                    e.getName().getString(), e.getType().getDescriptionId(), t.toString());
            }
        }
        // Reports how many of the captured entities arrived; one entity's failure does not stop
        // the rest.
        LOG.info("[BRIDGE-P2] transferred {}/{} entit{}",
            transferred, caps.size(), caps.size() == 1 ? "y" : "ies");
    }
}

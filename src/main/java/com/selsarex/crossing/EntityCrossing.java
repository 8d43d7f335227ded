package com.selsarex.crossing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.imm_ptl.core.teleportation.ServerTeleportationManager;

/**
 * Per-entity portal traversal with per-entity velocity transfer.
 *
 * <p>Only active when the {@code selsarex.physics_teleport} system
 * property is {@code true}; otherwise {@link #register()} does nothing.
 *
 * <p>Each server tick, for every level:
 * <ol>
 *   <li>Collect the portals and the candidate entities (non-player,
 *       non-passenger, alive, not on cooldown).</li>
 *   <li>For each entity whose AABB intersects a portal's AABB, compute
 *       {@code dot = (entity.center(AABB) - portalPos) ·
 *        portal.getNormal()}. If the previous dot was negative and the
 *       current one is not, this is a portal-crossing event.</li>
 *   <li>Apply {@link qouteall.imm_ptl.core.portal.Portal#transformPoint(Vec3)}
 *       to get the destination world position.</li>
 *   <li>Call
 *       {@link qouteall.imm_ptl.core.teleportation.ServerTeleportationManager#teleportEntityGeneral}
 *       to move the entity.</li>
 *   <li>Set the portal-transformed velocity on the teleported entity so it
 *       keeps its speed across the portal.</li>
 * </ol>
 *
 * <p>Cooldown: each entity can teleport at most once per
 * {@code COOLDOWN_TICKS} server ticks, to absorb edge oscillation.
 *
 * <p>Players are skipped here.
 */
public final class EntityCrossing {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-physics-tp");

    /**
     * Read once when the class loads; setting the property later has no effect.
     */
    public static final boolean ENABLED = "true".equalsIgnoreCase(
        System.getProperty("selsarex.physics_teleport", "false"));

    /** Last dot product per (entity, portal) pair to detect sign changes. */
    private static final Map<Long, Double> lastDotByPair = new HashMap<>();

    /** Per-entity teleport cooldown (uuid → remaining ticks). */
    private static final Map<UUID, Integer> teleportCooldown = new HashMap<>();

    /**
     * The entry is placed after teleport and decremented before each scan. An entity teleported on
     * tick T is skipped through T+19 and scanned again on T+20.
     */
    private static final int COOLDOWN_TICKS = 20;

    /**
     * Interval at which {@link #lastDotByPair} is cleared entirely, so that
     * entries of pairs that are never removed otherwise cannot accumulate.
     */
    private static final int LAST_DOT_SWEEP_INTERVAL_TICKS = 1200;
    private static int sweepCounter = 0;

    private EntityCrossing() {}

    public static void register() {
        if (!ENABLED) {
            LOG.info("[BRIDGE-P4] physics_teleport: off "
                + "(set -Dselsarex.physics_teleport=true)");
            return;
        }
        LOG.info("[BRIDGE-P4] physics_teleport: ENABLED "
            + "(per-entity portal traversal active)");
        NeoForge.EVENT_BUS.addListener(EntityCrossing::onServerTickPost);
    }

    @SubscribeEvent
    public static void onServerTickPost(ServerTickEvent.Post event) {
        if (!ENABLED) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        // The decrement runs before scanLevel, so an entry reaching 0 frees the entity on that
        // same tick.
        if (!teleportCooldown.isEmpty()) {
            teleportCooldown.entrySet().removeIf(en -> {
                int v = en.getValue() - 1;
                if (v <= 0) return true;
                en.setValue(v);
                return false;
            });
        }
        // Periodic sweep: the keys can't be mapped back to entities, so the
        // whole map is cleared. Worst case a pair just re-takes its baseline.
        sweepCounter++;
        // At the standard 20 ticks per second, 1200 ticks is one minute.
        if (sweepCounter >= LAST_DOT_SWEEP_INTERVAL_TICKS) {
            sweepCounter = 0;
            if (!lastDotByPair.isEmpty()) {
                lastDotByPair.clear();
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            scanLevel(server, level);
        }
    }

    private static void scanLevel(MinecraftServer server, ServerLevel level) {
        // Gather portals and candidate entities first.
        List<Portal> portals = new ArrayList<>();
        List<Entity> entities = new ArrayList<>();
        // Portals are entities too, so a single pass sorts them from the candidates.
        for (Entity e : level.getAllEntities()) {
            // Cooldown is keyed by the UUID of the entity teleportEntityGeneral returned, so a
            // copy made in another dimension is still held back.
            if (e instanceof Portal p) portals.add(p);
            else if (!(e instanceof ServerPlayer)
                     && !e.isPassenger()
                     && !teleportCooldown.containsKey(e.getUUID())
                     && e.isAlive() && !e.isRemoved()) {
                entities.add(e);
            }
        }
        // This early return also skips the dot removal below, so stale pairs stay until the
        // periodic sweep.
        if (portals.isEmpty() || entities.isEmpty()) return;

        for (Entity e : entities) {
            AABB entityBox = e.getBoundingBox();
            for (Portal portal : portals) {
                // Cheap AABB pre-filter.
                AABB portalBox = portal.getBoundingBox();
                if (!portalBox.intersects(entityBox)) {
                    // Entity no longer in this portal's bbox -> drop dot so
                    // re-entry triggers cleanly.
                    lastDotByPair.remove(pairKey(e.getId(), portal.getId()));
                    continue;
                }
                tryTeleport(server, level, e, portal);
            }
        }
    }

    private static void tryTeleport(MinecraftServer server, ServerLevel level,
                                     Entity e, Portal portal) {
        // Defensive: bind the Portal API at runtime via Throwable catch.
        Vec3 normal;
        try {
            normal = portal.getNormal();
        } catch (Throwable t) {
            return;
        }
        // A zero normal would make every dot 0, so no crossing could ever be seen.
        if (normal == null || normal.lengthSqr() < 1e-9) return;

        Vec3 entityCenter = e.getBoundingBox().getCenter();
        Vec3 toEntity = entityCenter.subtract(portal.position());
        double dot = toEntity.dot(normal);

        long pairKey = pairKey(e.getId(), portal.getId());
        // The new dot is stored before any check, so every call moves the baseline even when
        // nothing teleports.
        Double prev = lastDotByPair.put(pairKey, dot);
        if (prev == null) return; // first observation -- baseline only

        // Crossing back side -> front side: prev < 0, cur >= 0.
        if (prev >= 0 || dot < 0) return;

        // Compute portal-mapped world position.
        Vec3 destWorldPos;
        try {
            // The feet position is mapped, as the teleport places the entity by its feet; the
            // plane test above uses the bounding-box center.
            destWorldPos = portal.transformPoint(e.position());
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-P4] transformPoint failed for portal {}: {}",
                portal.getUUID(), t);
            return;
        }
        // The destination dimension resource key.
        ResourceKey<Level> destDim;
        try {
            destDim = portal.getDestDim();
        } catch (Throwable t) {
            return;
        }
        if (destDim == null) return;
        ServerLevel destLevel;
        if (destDim.equals(level.dimension())) {
            destLevel = level;
        } else {
            destLevel = server.getLevel(destDim);
            if (destLevel == null) return;
        }

        // Transform velocity through the portal.
        Vec3 velocityAfter;
        try {
            // Read from the original entity before it is moved.
            velocityAfter = portal.transformVelocityRelativeToPortal(
                e.getDeltaMovement(), e, e.position());
            if (velocityAfter == null) velocityAfter = e.getDeltaMovement();
        } catch (Throwable t) {
            velocityAfter = e.getDeltaMovement();
        }

        // Perform teleport via iP's manager.
        try {
            Entity newEntity = ServerTeleportationManager.teleportEntityGeneral(
                e, destWorldPos, destLevel);
            // On a null result, no cooldown is set and the stored dot stays non-negative. The pair
            // fires again only after going back below 0 and crossing once more.
            if (newEntity != null) {
                newEntity.setDeltaMovement(velocityAfter);
                teleportCooldown.put(newEntity.getUUID(), COOLDOWN_TICKS);
                lastDotByPair.remove(pairKey); // re-baseline next scan
                LOG.debug("[BRIDGE-P4] teleported {} via portal {} ({} -> {})",
                    e.getType().toShortString(), portal.getUUID(),
                    level.dimension().location(), destDim.location());
            }
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-P4] teleportEntityGeneral threw for portal {} "
                + "entity {}: {}",
                portal.getUUID(), e.getUUID(), t.toString());
        }
    }

    /**
     * The entity id goes in the high 32 bits. The mask stops a negative portal id from
     * sign-extending. For example, entity 1 with portal -1 gives 0x1FFFFFFFF.
     */
    private static long pairKey(int entityId, int portalId) {
        // Pack both ids into a single long key for the map.
        return ((long) entityId << 32) ^ (portalId & 0xFFFFFFFFL);
    }
}

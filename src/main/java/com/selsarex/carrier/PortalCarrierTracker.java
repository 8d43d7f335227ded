package com.selsarex.carrier;

import com.selsarex.contraption.ContraptionAttachment;
import com.selsarex.sable.SableAttachment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * <b>Portal carrier-type classifier.</b>
 *
 * <p>Answers: "is <i>this</i> portal currently attached to a sublevel, riding
 * a contraption, in the main world, or sitting all alone in a void?" - then
 * records every transition for later debugging.
 *
 * <p>Four tags:
 * <ul>
 *   <li>{@link CarrierType#SUBLEVEL} - portal is in the
 *       {@link SableAttachment#attachedSnapshot()} attachment map.</li>
 *   <li>{@link CarrierType#CONTRAPTION} - present in
 *       {@link ContraptionAttachment#attachedSnapshot()}.</li>
 *   <li>{@link CarrierType#MAIN} - no attachment, but a solid block is
 *       nearby so the portal is anchored in the main world.</li>
 *   <li>{@link CarrierType#INDEPENDENT} - no attachment AND no solid
 *       block within a small radius - physically alone in a void.</li>
 * </ul>
 *
 * <p>Logging policy:
 * <ul>
 *   <li>First time we see a portal: log once at DEBUG with its initial tag.</li>
 *   <li>Subsequent scans: log <b>only on transition</b> - WARN for
 *       unbinding / entering the void, INFO otherwise. Steady-state stays
 *       silent.</li>
 * </ul>
 *
 * <p>Scan runs every {@link #SCAN_INTERVAL_TICKS} ticks. A separate sweep
 * every {@link #PURGE_INTERVAL_TICKS} ticks discards portals that have
 * stayed unpaired for {@link #SOLO_PURGE_SECONDS}.
 */
public final class PortalCarrierTracker {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-carrier");

    /** Scan cadence - every N ticks the server-tick handler re-classifies
     *  every live portal. 10 ticks = 0.5 s at 20 TPS. */
    private static final int SCAN_INTERVAL_TICKS = 10;

    /** Radius (in blocks, integer step) to scan around an unattached
     *  portal when classifying MAIN vs INDEPENDENT (5*5*5 = 125
     *  blockstate lookups). */
    private static final int SOLID_PROBE_RADIUS = 2;

    /**
     * Declaration order fixes the ordinals, and snapshotCounts() indexes its array by ordinal:
     * MAIN=0, SUBLEVEL=1, CONTRAPTION=2, INDEPENDENT=3. Reordering changes the meaning of that
     * array.
     */
    public enum CarrierType {
        MAIN("M"),
        SUBLEVEL("S"),
        CONTRAPTION("C"),
        INDEPENDENT("I");

        public final String tag;
        CarrierType(String tag) { this.tag = tag; }

        @Override
        public String toString() { return tag; }
    }

    /** Per-portal last-known carrier tag. Used for transition-only
     *  logging. Keyed by portal UUID. */
    private static final Map<UUID, CarrierType> lastTickType = new HashMap<>();
    /** Every type the portal has transitioned to, oldest first, capped to
     *  {@link #MAX_RAW_HISTORY} entries. A -> B -> A noise is collapsed
     *  only when read, in {@link #getCompressedHistory(UUID, int)}. */
    private static final Map<UUID, Deque<CarrierType>> historyByPortal = new HashMap<>();
    /**
     * The raw deque keeps at most 12 transitions. pushHistory drops the oldest entry beyond that.
     */
    private static final int MAX_RAW_HISTORY = 12;

    /**
     * Glue block found next to a portal currently tagged MAIN. Cleared at
     * the start of every {@link #classify(Portal)} call and re-set only
     * when it returns MAIN and a glue block is found. Passive metadata for
     * diagnostics.
     */
    private static final Map<UUID, BlockPos> mainGluedBindings = new HashMap<>();

    /**
     * First-observed-solo wall-clock times for portals with no paired peer
     * at their destination. When a portal has been solo continuously for
     * {@link #SOLO_PURGE_SECONDS}, the sweep discards it. Keyed by portal
     * UUID; cleared when the portal acquires its pair and on portal removal.
     */
    private static final Map<UUID, Long> firstSeenSoloMs = new HashMap<>();

    /**
     * Solo-purge grace period in seconds. {@code 0} disables; configurable
     * via the {@code selsarex.solo_purge_seconds} JVM property.
     * Defaults to 30s.
     */
    private static final long SOLO_PURGE_SECONDS =
        parseLong("selsarex.solo_purge_seconds", 30);
    /**
     * A missing, blank or non-numeric property falls back to the default, and surrounding spaces
     * are trimmed (" 45 " parses as 45). A value of 0 or below turns the sweep off, because the
     * tick handler checks > 0.
     */
    private static long parseLong(String key, long def) {
        try {
            String raw = System.getProperty(key, "").trim();
            return raw.isEmpty() ? def : Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * These counters advance only in onServerTickPost and reset only when they reach their
     * interval.
     */
    private static int tickCounter = 0;
    private static int purgeCounter = 0;
    /** Run the solo-purge sweep once per N ticks regardless of the carrier-
     *  classify scan interval. 100 = 5 s. */
    private static final int PURGE_INTERVAL_TICKS = 100;

    private PortalCarrierTracker() {}

    /** Hooks the server-tick handler that drives the tracker. */
    public static void register() {
        LOG.info("[BRIDGE-CARRIER] portal carrier-type tracker active (scan every {} ticks)", SCAN_INTERVAL_TICKS);
        NeoForge.EVENT_BUS.addListener(PortalCarrierTracker::onServerTickPost);
    }

    /** Read the most recent tag we have for {@code portalUuid}, or
     *  {@code null} if the portal hasn't been seen yet. */
    public static CarrierType getType(UUID portalUuid) {
        // Returns null for a portal that has not been scanned yet or that was pruned after leaving
        // the loaded world.
        return lastTickType.get(portalUuid);
    }

    /** Single-char tag for display / log prefixes. Returns
     *  {@code "?"} if the portal is unknown, so callers can
     *  unconditionally emit something. */
    public static String getTag(UUID portalUuid) {
        CarrierType t = lastTickType.get(portalUuid);
        return t == null ? "?" : t.tag;
    }

    /** Glue binding for MAIN-tagged portals (passive metadata only).
     *  {@code null} for SUBLEVEL / CONTRAPTION / INDEPENDENT portals AND
     *  for MAIN portals that had no glue in the surrounding probe region.
     *  Snapshot of the most recent classify call. */
    public static BlockPos getGlueBinding(UUID portalUuid) {
        return mainGluedBindings.get(portalUuid);
    }

    /** Recorded tags for this portal with noise collapsed, limited to the
     *  most recent {@code maxLen} entries when {@code maxLen > 0}. Returns
     *  an empty list if unknown. */
    public static List<CarrierType> getCompressedHistory(UUID portalUuid, int maxLen) {
        Deque<CarrierType> raw = historyByPortal.get(portalUuid);
        if (raw == null || raw.isEmpty()) return List.of();
        List<CarrierType> list = new ArrayList<>(raw);

        // Collapse A -> B -> A patterns - remove the middle entry,
        // then re-scan.
        boolean changed = true;
        // Each pass removes at most one entry and restarts, so the loop ends once no A -> B -> A
        // triple is left. With at most 12 entries, the repeated scanning costs little.
        while (changed) {
            changed = false;
            for (int i = 1; i < list.size() - 1; i++) {
                CarrierType prev = list.get(i - 1);
                CarrierType curr = list.get(i);
                CarrierType next = list.get(i + 1);
                // Worked example: [M,S,M,S,I] -> the S at index 1 is removed -> [M,M,S,I], and no
                // triple remains. Deduplication below then gives [M,S,I].
                if (prev == next && curr != prev) {
                    list.remove(i);
                    changed = true;
                    break;
                }
            }
        }
        // Then collapse the adjacent equals left behind by the removals.
        List<CarrierType> out = new ArrayList<>();
        CarrierType last = null;
        for (CarrierType t : list) {
            if (t != last) { out.add(t); last = t; }
        }
        // A maxLen of 0 or below means no limit. The result is copied so the caller does not hold
        // a view into `out`.
        if (maxLen > 0 && out.size() > maxLen) {
            // Keep the most recent end.
            return new ArrayList<>(out.subList(out.size() - maxLen, out.size()));
        }
        return out;
    }

    private static void pushHistory(UUID portalUuid, CarrierType t) {
        Deque<CarrierType> raw = historyByPortal.computeIfAbsent(portalUuid, k -> new ArrayDeque<>());
        raw.offerLast(t);
        while (raw.size() > MAX_RAW_HISTORY) raw.pollFirst();
    }

    /**
     * Returns {@code true} when the given portal is "solo" - no portal near
     * its destination points back at it. A portal whose destination can't
     * be read, is unset, or lies in an unloaded level also counts as solo.
     * Returns {@code false} for a {@code null} portal or server, and when the
     * destination's chunk is unloaded (its portals can't be seen).
     */
    public static boolean isSolo(Portal portal, MinecraftServer server) {
        // Null inputs count as not solo, so the purge sweep never discards anything on missing
        // inputs.
        if (portal == null || server == null) return false;
        ResourceKey<Level> destDim;
        Vec3 destPos;
        try {
            destDim = portal.getDestDim();
            destPos = portal.getDestPos();
        } catch (Throwable t) {
            // An unreadable destination counts as solo, so the portal is discarded once the grace
            // period has passed.
            return true;
        }
        if (destDim == null || destPos == null) return true; // malformed → solo
        ServerLevel destLevel = server.getLevel(destDim);
        if (destLevel == null) return true;
        // An unloaded destination chunk hides its portals, so a pair there can't be told apart
        // from none: not solo, and the purge sweep keeps the portal.
        if (!destLevel.hasChunkAt(BlockPos.containing(destPos.x, destPos.y, destPos.z))) return false;
        // Peers are searched in a box reaching 2 blocks out on every axis from the destination
        // point.
        AABB box = new AABB(destPos, destPos).inflate(2.0);
        ResourceKey<Level> portalDim = portal.level().dimension();
        Vec3 myPos = portal.position();
        for (Entity e : destLevel.getEntities((Entity) null, box)) {
            if (!(e instanceof Portal other)) continue;
            // Skips the portal itself when its destination lies inside its own search box.
            if (other == portal) continue;
            try {
                ResourceKey<Level> otherDim = other.getDestDim();
                Vec3 otherDst = other.getDestPos();
                if (otherDim == null || otherDst == null) continue;
                // The peer must lead back into this portal's dimension.
                if (!otherDim.equals(portalDim)) continue;
                // A squared distance of 4.0 means the peer's destination lies within 2 blocks of
                // this portal's position.
                if (otherDst.distanceToSqr(myPos) <= 4.0) return false; // pair found
            } catch (Throwable ignored) { /* skip this peer */ }
        }
        return true; // no pair in destination cell
    }

    /** Pure classify pass for a single portal. Snapshot lookups
     *  for SUBLEVEL/CONTRAPTION, block-state probe for MAIN vs INDEPENDENT.
     *  Side effect: updates {@link #mainGluedBindings} so callers can
     *  query {@link #getGlueBinding(UUID)} after classify completes. */
    public static CarrierType classify(Portal portal) {
        UUID uuid = portal.getUUID();
        // Reset binding so transitions out of MAIN clear stale state.
        // Re-set inside the MAIN branch below.
        mainGluedBindings.remove(uuid);
        // SUBLEVEL wins when a portal is in both snapshots. This lookup is not guarded, so its
        // exceptions reach the caller; the scan then skips the portal.
        if (SableAttachment.attachedSnapshot().containsKey(uuid)) {
            return CarrierType.SUBLEVEL;
        }
        // Contraption check is guarded so any failure falls through to
        // the block probe instead of aborting the classify.
        try {
            if (ContraptionAttachment.attachedSnapshot().containsKey(uuid)) {
                return CarrierType.CONTRAPTION;
            }
        } catch (Throwable ignored) {}
        // MAIN vs INDEPENDENT: a portal outside a server level can't be
        // probed and counts as MAIN.
        if (hasSolidNeighbor(portal)) {
            // Capture the first glue block found, for diagnostics only.
            BlockPos glue = findGlueBinding(portal);
            if (glue != null) {
                mainGluedBindings.put(uuid, glue);
            }
            return CarrierType.MAIN;
        }
        return CarrierType.INDEPENDENT;
    }

    /** Walk the 3x3x3 block region around the portal looking for a
     *  slime or honey block, then look for an entity whose class name
     *  contains "Glue" within 3 blocks. Returns the FIRST match (blocks
     *  before entities), or {@code null} if none found.
     *
     *  <p>Glue entities are matched by class name to avoid a hard
     *  dependency on the mod that provides them. */
    private static BlockPos findGlueBinding(Portal portal) {
        if (!(portal.level() instanceof ServerLevel sl)) return null;
        Vec3 pos = portal.position();
        // BlockPos.containing floors each coordinate to the block holding the portal's position.
        BlockPos base = BlockPos.containing(pos.x, pos.y, pos.z);
        // Block pass first (cheaper than the entity AABB scan).
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos probe = base.offset(dx, dy, dz);
                    var state = sl.getBlockState(probe);
                    if (state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK)) {
                        return probe;
                    }
                }
            }
        }
        // Entity pass: match by class-name pattern so we don't have to
        // import the mod's API.
        AABB scan = new AABB(base).inflate(3);
        for (Entity e : sl.getEntities((Entity) null, scan)) {
            String cn = e.getClass().getName();
            if (cn.contains("SuperGlue") || cn.contains("Glue")) {
                return e.blockPosition();
            }
        }
        return null;
    }

    /** Best-effort world-solid check within a small cube around the portal.
     *  Stops at the first hit to keep the per-portal cost bounded. */
    private static boolean hasSolidNeighbor(Portal portal) {
        // A portal outside a ServerLevel cannot be probed, so it is tagged MAIN rather than
        // INDEPENDENT.
        if (!(portal.level() instanceof ServerLevel sl)) return true; // can't probe - assume in world
        Vec3 pos = portal.position();
        BlockPos base = BlockPos.containing(pos.x, pos.y, pos.z);
        // At most 5*5*5 = 125 lookups, and the probe returns at the first solid block.
        for (int dy = -SOLID_PROBE_RADIUS; dy <= SOLID_PROBE_RADIUS; dy++) {
            for (int dx = -SOLID_PROBE_RADIUS; dx <= SOLID_PROBE_RADIUS; dx++) {
                for (int dz = -SOLID_PROBE_RADIUS; dz <= SOLID_PROBE_RADIUS; dz++) {
                    BlockPos p = base.offset(dx, dy, dz);
                    var state = sl.getBlockState(p);
                    if (state.isSolid()) return true;
                }
            }
        }
        return false;
    }

    /** Server-tick post handler. Cheap on the off-cycle (returns
     *  immediately at counter < interval). Every {@link #PURGE_INTERVAL_TICKS}
     *  also runs the solo-portal purge sweep. */
    public static void onServerTickPost(ServerTickEvent.Post e) {
        // Solo-purge sweep - independent cadence from the classify scan.
        if (SOLO_PURGE_SECONDS > 0 && ++purgeCounter >= PURGE_INTERVAL_TICKS) {
            // purgeCounter only advances while the purge is enabled, because the > 0 test
            // short-circuits first.
            purgeCounter = 0;
            // A failed sweep is logged at DEBUG and does not stop the classify scan below.
            try { runSoloPurgeSweep(e.getServer()); } catch (Throwable t) {
                LOG.debug("[BRIDGE-PURGE] sweep failed: {}", t.toString());
            }
        }
        // The purge check sits above this early return, so its cadence does not depend on the scan
        // interval.
        if (++tickCounter < SCAN_INTERVAL_TICKS) return;
        tickCounter = 0;
        MinecraftServer server = e.getServer();
        if (server == null) return;
        // Track which UUIDs we saw this scan so we can prune the maps
        // for portals that have been removed.
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            // getAllEntities walks every loaded portal in the level.
            for (Entity ent : level.getAllEntities()) {
                if (!(ent instanceof Portal portal)) continue;
                UUID uuid = portal.getUUID();
                // A portal is marked seen before it is classified. If classify throws, its earlier
                // tag and history are kept rather than pruned.
                seen.add(uuid);
                CarrierType current;
                try {
                    current = classify(portal);
                } catch (Throwable t) {
                    // A single corrupt portal shouldn't take down the
                    // whole scan - skip it.
                    continue;
                }
                // put returns the previous tag. A null return means a first sighting, which is
                // logged at DEBUG and is not a transition.
                CarrierType prev = lastTickType.put(uuid, current);
                if (prev == null) {
                    LOG.debug("[BRIDGE-CARRIER] portal {} initial tag [{}]",
                        uuid, current.tag);
                    // The first history entry is the initial tag, so later transitions are read
                    // against it.
                    pushHistory(uuid, current);
                } else if (prev != current) {
                    logTransition(level, uuid, prev, current);
                    pushHistory(uuid, current);
                }
            }
        }
        // Prune dropped UUIDs so the map size tracks live portal count.
        if (lastTickType.size() > seen.size()) {
            // Reached only when the map holds more entries than portals seen this scan, which
            // skips the walk in the steady state.
            Iterator<UUID> it = lastTickType.keySet().iterator();
            while (it.hasNext()) {
                UUID u = it.next();
                if (!seen.contains(u)) {
                    it.remove();
                    historyByPortal.remove(u);
                    mainGluedBindings.remove(u);
                    // The solo timestamp for a removed portal is dropped here as well, so the
                    // purge map does not keep dead UUIDs.
                    firstSeenSoloMs.remove(u);
                }
            }
        }
    }

    /**
     * Solo-portal purge sweep. Walks every loaded portal across every
     * server level; for each one, asks {@link #isSolo(Portal, MinecraftServer)}.
     *
     * <ul>
     *   <li>If solo: record {@code now} as the first-seen-solo instant if no
     *       prior entry exists; if a prior entry exists and {@link #SOLO_PURGE_SECONDS}
     *       have passed since, schedule for discard.</li>
     *   <li>If paired: clear the first-seen-solo entry (no-op if absent).</li>
     * </ul>
     *
     * <p>Discards the scheduled portals at the end, after iterating the live
     * entity sets, to avoid concurrent-modification issues.
     */
    private static void runSoloPurgeSweep(MinecraftServer server) {
        if (server == null) return;
        // Uses wall-clock time. With the defaults (30 s grace, a sweep every 100 ticks), a solo
        // portal is discarded about 30 to 35 s after the sweep first sees it, at 20 TPS.
        long now = System.currentTimeMillis();
        long graceMs = SOLO_PURGE_SECONDS * 1000L;
        List<Portal> toDiscard = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity ent : level.getAllEntities()) {
                if (!(ent instanceof Portal portal)) continue;
                UUID uuid = portal.getUUID();
                boolean solo;
                try {
                    solo = isSolo(portal, server);
                } catch (Throwable t) { continue; }
                if (!solo) {
                    // Pair exists - clear stale tracking.
                    firstSeenSoloMs.remove(uuid);
                    continue;
                }
                Long firstSeen = firstSeenSoloMs.get(uuid);
                if (firstSeen == null) {
                    // A first solo sighting only starts the clock, so a discard can happen no
                    // earlier than a later sweep.
                    firstSeenSoloMs.put(uuid, now);
                } else if (now - firstSeen >= graceMs) {
                    toDiscard.add(portal);
                }
            }
        }
        // Discards run after both loops, so the level entity collections are never changed while
        // they are being iterated.
        for (Portal p : toDiscard) {
            try {
                LOG.info("[BRIDGE-PURGE] discarding solo portal {} after {}s of being unpaired",
                    p.getUUID(), SOLO_PURGE_SECONDS);
                // The entry is removed before discarding. If the discard fails, the portal starts
                // a fresh grace period on a later sweep.
                firstSeenSoloMs.remove(p.getUUID());
                p.discard();
            } catch (Throwable t) {
                LOG.warn("[BRIDGE-PURGE] failed to discard portal {}: {}", p.getUUID(), t.toString());
            }
        }
    }

    /** Emit one log line for a carrier-type transition. The two "bad"
     *  flavors (unbinding, void) are logged at WARN so they stand out;
     *  everything else at INFO. */
    private static void logTransition(ServerLevel level, UUID uuid, CarrierType prev, CarrierType next) {
        // Only an attached-to-INDEPENDENT change counts as an unbind. A change from attached to
        // MAIN is logged at INFO.
        boolean unbind = (prev == CarrierType.SUBLEVEL || prev == CarrierType.CONTRAPTION)
            && next == CarrierType.INDEPENDENT;
        boolean enteredVoid = prev == CarrierType.MAIN && next == CarrierType.INDEPENDENT;
        if (unbind) {
            LOG.warn("[BRIDGE-CARRIER] portal {} UNBINDING [{}] \u00e2\u2020' [{}] \u00e2\u20ac\u201d attachment was dropped without explicit detach (in {})",
                uuid, prev.tag, next.tag, level.dimension().location());
        } else if (enteredVoid) {
            LOG.warn("[BRIDGE-CARRIER] portal {} entered void [{}] \u00e2\u2020' [{}] (in {})",
                uuid, prev.tag, next.tag, level.dimension().location());
        } else {
            LOG.info("[BRIDGE-CARRIER] portal {} [{}] \u00e2\u2020' [{}] (in {})",
                uuid, prev.tag, next.tag, level.dimension().location());
        }
    }

    /** Snapshot for diagnostics / commands. Counts portals in each
     *  carrier state. Cheap (just iterates the lastTickType map). */
    public static int[] snapshotCounts() {
        // Counts come from the last scan only, and portals pruned since then are not included.
        int[] out = new int[CarrierType.values().length];
        for (CarrierType t : lastTickType.values()) {
            out[t.ordinal()]++;
        }
        return out;
    }
}

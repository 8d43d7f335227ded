package com.selsarex.phase3;

import com.selsarex.mixin.PortalAxisAccessor;
import com.selsarex.network.BridgeNetworking;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.HashSet;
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
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Opt-in portal-on-sub-level lifecycle hooks.
 *
 * <p>Two ways to attach a portal to a sub-level:</p>
 *
 * <ol>
 *   <li><b>Manual</b> (always available): {@link #attachManually(Portal, SubLevel)} —
 *       called when an op runs {@code /iplsable attach}. Skips auto-discovery,
 *       lets you attach exactly the portal you specify to exactly the sub-level
 *       you specify.</li>
 *
 *   <li><b>Auto-discovery</b> (opt-in via {@code -Dselsarex.phase3.attach=true}):
 *       server tick listener finds portals whose origin lies inside a sub-level's
 *       AABB and attaches them automatically. Less precise but lower-friction.</li>
 * </ol>
 *
 * <p>Persistence: see {@link Phase3AttachmentSavedData}. The attached map is
 * loaded into memory on {@link ServerStartedEvent} and cleared on
 * {@link ServerStoppingEvent}.</p>
 */
public final class Phase3PortalAttachmentMod {
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-bridge-p3");

    /** Auto-discovery (per-tick scan that finds overlapping portals). Off by default
     * to reduce per-tick overhead. Manual attach via {@code /iplsable attach} works
     * regardless of this flag. */
    public static final boolean ATTACH = "true".equalsIgnoreCase(
            System.getProperty("selsarex.phase3.attach", "false"));

    /**
     * Lean-profile detection.
     *
     * <p>A single profile that throttles per-tick costs. Default detection: small
     * heap → lean profile. Override with {@code -Dselsarex.lean=true|false}.</p>
     *
     * <p>Lean profile changes:</p>
     * <ul>
     *   <li>The per-attached-portal update loop runs every other tick.</li>
     *   <li>Stale-attachment cleanup runs every 600 ticks (30 s) instead of 200
     *       (10 s).</li>
     * </ul>
     */
    public static final long LEAN_AUTO_THRESHOLD_BYTES = 4L * 1024L * 1024L * 1024L;
    public static boolean LEAN;
    public static String LEAN_REASON;
    static {
        String explicit = System.getProperty("selsarex.lean");
        if (explicit != null) {
            // Any value other than "true", ignoring case, turns lean off; "yes" or "1" give false.
            LEAN = "true".equalsIgnoreCase(explicit);
            LEAN_REASON = "explicit JVM flag (-Dselsarex.lean=" + explicit + ")";
        } else {
            long maxHeap = Runtime.getRuntime().maxMemory();
            // A heap strictly below 4096 MB selects lean. Exactly 4096 MB does not, and neither
            // does an unlimited heap, for which maxMemory returns Long.MAX_VALUE.
            LEAN = maxHeap < LEAN_AUTO_THRESHOLD_BYTES;
            LEAN_REASON = String.format("auto-detect (heap=%d MB, threshold=%d MB)",
                    maxHeap / 1048576, LEAN_AUTO_THRESHOLD_BYTES / 1048576);
        }
    }

    /**
     * Attachment record. Holds both the sub-level relationship AND the
     * source-side return link (the portal at the destination end of this
     * portal's source-side teleport). Persisted via
     * {@link Phase3AttachmentSavedData} so attachments survive server
     * restart.
     *
     * <p>{@link #returnPortalId} is null if the return portal wasn't found
     * during capture. When null, no return-side compensation happens — the
     * source portal still moves with the sub-level but its return
     * destination doesn't follow.</p>
     */
    public static final class Attachment {
        public final UUID subId;
        public final Vec3 localPos;
        public final Vec3 localAxisW;
        public final Vec3 localAxisH;
        public final DQuaternion originalRotationTransformation;

        /** UUID of the return portal at the destination end. May be null. */
        public final UUID returnPortalId;

        /** Dimension the return portal lives in. */
        public final ResourceKey<Level> returnPortalDim;

        /** Snapshot of source.getOrientationRotation() at attach time, used to
         * compute the delta when source orientation changes. */
        public final DQuaternion sourceOrigOrientation;

        /** Snapshot of the return portal's {@code (axisW, axisH)} at attach-time.
         * Used as the base for orientation compensation; the return portal's
         * axes are changed via {@link Portal#setOrientation}. */
        public final Vec3 returnPortalAxisW;
        public final Vec3 returnPortalAxisH;

        public Attachment(UUID subId, Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH,
                          DQuaternion originalRotationTransformation,
                          UUID returnPortalId, ResourceKey<Level> returnPortalDim,
                          DQuaternion sourceOrigOrientation,
                          Vec3 returnPortalAxisW, Vec3 returnPortalAxisH) {
            this.subId = subId;
            this.localPos = localPos;
            this.localAxisW = localAxisW;
            this.localAxisH = localAxisH;
            this.originalRotationTransformation = originalRotationTransformation;
            this.returnPortalId = returnPortalId;
            this.returnPortalDim = returnPortalDim;
            this.sourceOrigOrientation = sourceOrigOrientation;
            this.returnPortalAxisW = returnPortalAxisW;
            this.returnPortalAxisH = returnPortalAxisH;
        }
    }

    private static final Map<UUID, Attachment> attached = new HashMap<>();

    /** Strip-after-N-failures detection — once a portal crosses this count of
     * consecutive failures, we auto-detach to avoid spamming the log. */
    private static final int MAX_FAILURES_BEFORE_DETACH = 3;

    /** Per-portal consecutive-failure counter. */
    private static final Map<UUID, Integer> failureCounts = new HashMap<>();

    /** Set of sub-level IDs seen so far. Cleared at server stopping. */
    private static final Set<UUID> discoveredSubLevels = new HashSet<>();

    /** Pairs (portalUUID + ":" + subLevelUUID) the auto-discovery has already
     * considered for attach. Prevents re-checking the same pair on every tick.
     * Cleared at server stopping. */
    private static final Set<String> consideredPairs = new HashSet<>();

    /** Sub-levels observed at the previous tick. Used to detect removal
     * (a sub-level present last tick but missing now). Cleared at server stopping. */
    private static final Set<UUID> previousTickSubLevels = new HashSet<>();

    /** Tick counter for LEAN-mode every-other-tick throttle. */
    private static int leanTickGate = 0;

    /** Tick counter for stale-attachment cleanup throttle.
     * Every {@link #STALE_CHECK_INTERVAL_TICKS} ticks we sweep attached portals
     * to see if they still exist. */
    private static int staleCheckCounter = 0;
    /** Default 200 ticks (10 s); LEAN bumps to 600 (30 s). */
    private static final int STALE_CHECK_INTERVAL_TICKS = LEAN ? 600 : 200;

    /** Returns the live attachment map. Do NOT mutate the returned map. */
    public static Map<UUID, Attachment> attachedSnapshot() {
        return attached;
    }

    /** Direct attachment registration. Bypasses the glue check and other
     * safety gates. */
    public static void restoreAttachment(UUID portalId, Attachment attachment) {
        // Neither marks the saved data dirty nor broadcasts to clients, and leaves failureCounts
        // untouched. An existing entry for the same portal is replaced.
        attached.put(portalId, attachment);
        discoveredSubLevels.add(attachment.subId);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Phase3PortalAttachmentMod::onTick);
        NeoForge.EVENT_BUS.addListener(Phase3PortalAttachmentMod::onServerStarted);
        NeoForge.EVENT_BUS.addListener(Phase3PortalAttachmentMod::onServerStopping);
        LOG.info("[BRIDGE-P3] portal-on-sublevel listener: {} (manual via /iplsable always works); profile={}; reason={}",
                ATTACH ? "auto-discovery ENABLED" : "auto-discovery off",
                LEAN ? "LEAN (10 Hz, less aggressive)" : "default (20 Hz)",
                LEAN_REASON);
    }

    private static void onServerStarted(ServerStartedEvent e) {
        // Force the saved-data instance to load and read attachments back into
        // the runtime map. Subsequent ticks read from `attached` only.
        try {
            // Errors from loading are logged and the server keeps running with whatever the map
            // holds.
            Phase3AttachmentSavedData.get(e.getServer());
            LOG.info("[BRIDGE-P3] persistence: attached map size={} after world-data load", attached.size());
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P3] persistence load failed: {}", t.toString());
        }
    }

    /**
     * Server stopping cleanup.
     *
     * <p>Clears all in-memory attachment state and resets the
     * {@link Phase3AttachmentSavedData} singleton so the next
     * {@code get(server)} call re-loads from disk instead of returning the
     * same instance.</p>
     */
    private static void onServerStopping(ServerStoppingEvent e) {
        attached.clear();
        discoveredSubLevels.clear();
        previousTickSubLevels.clear();
        consideredPairs.clear();
        failureCounts.clear();
        // leanTickGate is not reset, so the odd/even phase carries over into the next server start
        // in the same JVM.
        staleCheckCounter = 0;
        // Reset the SavedData singleton so a subsequent server lifecycle
        // in the same JVM gets a fresh load.
        Phase3AttachmentSavedData.clearSingleton();
        LOG.info("[BRIDGE-P3] server stopping; cleared attachment state");
    }

    /**
     * Result of a manual attach attempt. Surfaces to {@code /iplsable attach} so
     * the admin sees exactly what happened.
     *
     */
    public enum AttachResult {
        OK,
        NO_AXES,
        NOT_GLUED,
        ERROR
    }

    /**
     * Manual attach — bypasses the {@link #ATTACH} flag. Called by
     * {@code /iplsable attach}.
     *
     * @return detailed reason; see {@link AttachResult}
     */
    public static AttachResult attachManually(Portal portal, SubLevel subLevel) {
        return doManualAttach(portal, subLevel, /*enforceGlue*/ true);
    }

    /** Variant that skips the glue check. Use only when you know the portal is
     * meant to be on the sub-level even though it isn't actually glued. */
    public static AttachResult attachManuallyForceGlue(Portal portal, SubLevel subLevel) {
        return doManualAttach(portal, subLevel, /*enforceGlue*/ false);
    }

    private static AttachResult doManualAttach(Portal portal, SubLevel subLevel,
                                               boolean enforceGlue) {
        try {
            Vec3 axisW = ((PortalAxisAccessor) portal).ipl$getAxisW();
            Vec3 axisH = ((PortalAxisAccessor) portal).ipl$getAxisH();
            // Checked before anything is written, so a portal without axes leaves no state behind.
            if (axisW == null || axisH == null) return AttachResult.NO_AXES;

            Level level = portal.level();
            // Attach works only on a server level; a client-side portal yields ERROR.
            if (!(level instanceof ServerLevel sl)) return AttachResult.ERROR;

            if (enforceGlue && !isGluedToSubLevel(portal, subLevel, sl)) {
                LOG.info("[BRIDGE-P3] refused to attach portal {} to sub-level {}: no glue/slime/honey binding",
                        portal.getUUID(), subLevel.getUniqueId());
                return AttachResult.NOT_GLUED;
            }

            // Express the portal's position and axes in the sub-level's local frame.
            Pose3dc pose = subLevel.logicalPose();
            // The position is inverse-transformed with translation and the axes as normals without
            // it. The stored values are relative to the sub-level pose at this moment and are
            // mapped back each update by the forward transforms.
            Vec3 localPos = pose.transformPositionInverse(portal.position());
            Vec3 localAxisW = pose.transformNormalInverse(axisW);
            Vec3 localAxisH = pose.transformNormalInverse(axisH);

            // getRotationD is tried first, then getRotation. If both throw, rot stays null and
            // updates never restore a rotation transformation for this portal.
            DQuaternion rot = null;
            try { rot = portal.getRotationD(); } catch (Throwable ignored) {
                try { rot = portal.getRotation(); } catch (Throwable ignored2) {}
            }

            // Find the return portal at the destination end: a portal in the
            // dest dimension whose destination points back at this portal.
            MinecraftServer server = sl.getServer();
            // Without a server, no return link is searched, and the attachment moves only the
            // source side.
            UUID returnId = server != null ? findReturnPortal(server, portal) : null;
            ResourceKey<Level> returnDim = null;
            try { returnDim = portal.getDestDim(); } catch (Throwable ignored) {}
            DQuaternion sourceOrigOrient = null;
            try { sourceOrigOrient = portal.getOrientationRotation(); } catch (Throwable ignored) {}

            // Capture the return portal's original axes.
            Vec3 returnAxisW = null;
            Vec3 returnAxisH = null;
            // Return axes are captured only when the return portal is found and currently loaded
            // in its dimension. Otherwise they stay null, and return-side orientation compensation
            // is skipped for the life of this attachment.
            if (server != null && returnId != null && returnDim != null) {
                ServerLevel dest = server.getLevel(returnDim);
                if (dest != null) {
                    var ent = dest.getEntity(returnId);
                    if (ent instanceof Portal rp) {
                        try {
                            returnAxisW = ((PortalAxisAccessor) rp).ipl$getAxisW();
                            returnAxisH = ((PortalAxisAccessor) rp).ipl$getAxisH();
                        } catch (Throwable ignored) {}
                    }
                }
            }
            // HashMap.put replaces any earlier attachment of this portal, so attaching again
            // rebinds it to the new sub-level and local frame.
            attached.put(portal.getUUID(), new Attachment(
                subLevel.getUniqueId(), localPos, localAxisW, localAxisH, rot,
                returnId, returnDim, sourceOrigOrient, returnAxisW, returnAxisH));
            discoveredSubLevels.add(subLevel.getUniqueId());
            Phase3AttachmentSavedData.markDirty();
            BridgeNetworking.broadcastAttach(portal.getUUID(), subLevel.getUniqueId(), localPos, localAxisW, localAxisH, server);
            LOG.info("[BRIDGE-P3] manually attached portal {} to sub-level {} (local pos {}, returnPortal={}, returnAxes captured={})",
                    portal.getUUID(), subLevel.getUniqueId(), localPos, returnId,
                    returnAxisW != null && returnAxisH != null);
            return AttachResult.OK;
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P3] manual attach failed for portal {}: {}", portal.getUUID(), t.toString());
            return AttachResult.ERROR;
        }
    }

    /**
     * Is this portal physically glued to the sub-level?
     *
     * <p>Two layers of checking:</p>
     *
     * <ol>
     *   <li><b>Blocks</b>: check the portal's block and its six neighbours for any
     *       slime or honey block positioned INSIDE the sub-level's AABB.</li>
     *   <li><b>Entities</b>: scan for any glue entity instances near the portal
     *       whose bounding box overlaps the sub-level's AABB.</li>
     * </ol>
     *
     * <p>This intentionally rejects portals that are CO-LOCATED with the
     * sub-level's bounding box but have no actual gluing block.</p>
     */
    public static boolean isGluedToSubLevel(Portal portal, SubLevel subLevel, ServerLevel level) {
        BoundingBox3dc bbox = subLevel.boundingBox();
        BlockPos portalBp = BlockPos.containing(portal.position());

        // Pass 1: slime/honey blocks near the portal whose coords are inside
        // the sub-level's bbox.
        BlockPos[] candidates = new BlockPos[] {
                portalBp, portalBp.north(), portalBp.south(), portalBp.east(),
                portalBp.west(), portalBp.above(), portalBp.below()
        };
        for (BlockPos p : candidates) {
            // Only blocks inside the bbox count
            boolean inside = !(p.getX() < bbox.minX() || p.getX() > bbox.maxX()
                    || p.getY() < bbox.minY() || p.getY() > bbox.maxY()
                    || p.getZ() < bbox.minZ() || p.getZ() > bbox.maxZ());
            if (!inside) continue;
            var state = level.getBlockState(p);
            if (state.is(Blocks.SLIME_BLOCK) || state.is(Blocks.HONEY_BLOCK)) return true;
        }

        // Pass 2: glue entities near the portal, matched by class name.
        AABB probe = new AABB(portalBp).inflate(2.0);
        // Passing null as the entity to exclude means no entity is excluded.
        for (Entity ent : level.getEntities((Entity) null, probe)) {
            String cls = ent.getClass().getName();
            // Any entity whose fully qualified class name contains "Glue" matches, and every name
            // containing "SuperGlue" also contains "Glue".
            if (cls.contains("SuperGlue") || cls.contains("Glue")) {
                AABB gb = ent.getBoundingBox();
                // The glue entity's box must overlap the sub-level bbox
                if (gb.maxX < bbox.minX() || gb.minX > bbox.maxX()
                 || gb.maxY < bbox.minY() || gb.minY > bbox.maxY()
                 || gb.maxZ < bbox.minZ() || gb.minZ > bbox.maxZ()) continue;
                return true;
            }
        }
        return false;
    }

    private static boolean approxEqual(Vec3 a, Vec3 b, double eps) {
        return Math.abs(a.x - b.x) < eps
            && Math.abs(a.y - b.y) < eps
            && Math.abs(a.z - b.z) < eps;
    }

    /**
     * For a source portal N, find its return portal M at the destination.
     *
     * <p>Return portals are at the destination. The link is the destination
     * coordinate: M.destPos ≈ N.position. We search the destination dimension
     * for portals near N's destination whose `destPos` matches N's position.</p>
     *
     * @return M's UUID, or null if no match was found
     */
    private static UUID findReturnPortal(MinecraftServer server, Portal source) {
        try {
            ResourceKey<Level> destDim = source.getDestDim();
            if (destDim == null) return null;
            ServerLevel dest = server.getLevel(destDim);
            if (dest == null) return null;
            Vec3 destPos = source.getDestPos();
            if (destPos == null) return null;
            Vec3 sourcePos = source.position();
            UUID excludeId = source.getUUID();

            // Look for a portal M IN dest whose destPos matches N's position.
            // Tolerance: 2.0 blocks.
            for (var ent : dest.getAllEntities()) {
                if (!(ent instanceof Portal p)) continue;
                // Excludes the source itself, which could otherwise match when source and
                // destination share a dimension.
                if (p.getUUID().equals(excludeId)) continue;
                // A squared distance of 4.0 is a 2-block radius. M's origin must lie within 2
                // blocks of N's destination, and M's destination within 2 blocks of N's origin.
                // The first portal in iteration order that passes both checks wins.
                if (p.position().distanceToSqr(destPos) > 4.0) continue;
                Vec3 pDestPos = p.getDestPos();
                if (pDestPos == null) continue;
                if (pDestPos.distanceToSqr(sourcePos) <= 4.0) {
                    return p.getUUID();
                }
            }
            return null;
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-P3] findReturnPortal failed: {}", t.toString());
            return null;
        }
    }

    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        if (server == null) return;

        // LEAN: every-other-tick gate. We still finalize disappeared
        // sub-levels every tick but skip the per-attached-portal update loop
        // on odd ticks. Cost halving comes from there.
        boolean skipUpdates = false;
        if (LEAN) {
            leanTickGate++;
            // The gate is incremented before the test, so the first tick after start is skipped.
            // When it wraps from Integer.MAX_VALUE (odd) to Integer.MIN_VALUE (even), the
            // alternation continues unbroken.
            skipUpdates = (leanTickGate & 1) != 0;  // update only on even ticks
        }

        // Seen-sub-level set rebuilt each tick — needed even on skip ticks
        // because the next tick's diff references the most-recent seen set.
        Set<UUID> currentSubLevelIds = new HashSet<>();

        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container;
            try {
                container = SubLevelContainer.getContainer(level);
            } catch (Throwable t) {
                // When the container lookup throws or returns null, this level's sub-levels are
                // left out of currentSubLevelIds. The disappearance check below then treats any of
                // them seen last tick as gone and detaches their portals.
                continue;
            }
            if (container == null) continue;

            List<SubLevel> subLevels = container.getAllSubLevels();
            // IDs are collected before any continue below, so every live sub-level is in the set,
            // including on lean skip ticks and on levels with nothing attached.
            for (SubLevel sl : subLevels) currentSubLevelIds.add(sl.getUniqueId());
            if (subLevels.isEmpty()) continue;

            // Index by UUID for O(1) lookup.
            Map<UUID, SubLevel> byId = new HashMap<>();
            for (SubLevel sl : subLevels) byId.put(sl.getUniqueId(), sl);

            // Track all seen sub-level UUIDs
            for (SubLevel sl : subLevels) discoveredSubLevels.add(sl.getUniqueId());

            // Short-circuit per-level scans by gating on whether we have
            // attachments anchored on THIS level's sub-levels.
            boolean anyAttachedOnThisLevel = false;
            // Only attachments whose sub-level belongs to this level count. With auto-discovery
            // off, a level whose sub-levels anchor no portal is skipped entirely.
            if (!attached.isEmpty()) {
                for (Attachment a : attached.values()) {
                    if (byId.containsKey(a.subId)) { anyAttachedOnThisLevel = true; break; }
                }
            }
            if (!ATTACH && !anyAttachedOnThisLevel) {
                // Nothing to update on this level.
                continue;
            }

            // Auto-discovery (only when opt-in)
            if (ATTACH) {
                for (var ent : level.getAllEntities()) {
                    if (!(ent instanceof Portal p)) continue;
                    // Portals that are already attached, including through a sub-level of another
                    // level, are never rediscovered.
                    if (attached.containsKey(p.getUUID())) continue;
                    Vec3 pos = p.position();
                    for (SubLevel sl : subLevels) {
                        String pairKey = p.getUUID() + ":" + sl.getUniqueId();
                        if (consideredPairs.contains(pairKey)) continue;
                        BoundingBox3dc bbox = sl.boundingBox();
                        // Inclusive containment test of the portal's origin against the sub-level
                        // bbox.
                        if (pos.x < bbox.minX() || pos.x > bbox.maxX()
                         || pos.y < bbox.minY() || pos.y > bbox.maxY()
                         || pos.z < bbox.minZ() || pos.z > bbox.maxZ()) continue;
                        // The pair is marked before the axis and glue checks. A portal that fails
                        // either check is never retried against this sub-level by auto-discovery,
                        // even if glue is added later. Manual attach can still bind it.
                        consideredPairs.add(pairKey);
                        Vec3 axisW, axisH;
                        try {
                            axisW = ((PortalAxisAccessor) p).ipl$getAxisW();
                            axisH = ((PortalAxisAccessor) p).ipl$getAxisH();
                        } catch (Throwable t) {
                            LOG.warn("[BRIDGE-P3] axis accessor failed for portal {}: {}", p.getUUID(), t.toString());
                            // Breaking out skips this portal's remaining sub-levels for this tick
                            // only. Their pairs are not yet marked, so they are tried again next
                            // tick.
                            break;
                        }
                        if (axisW == null || axisH == null) {
                            LOG.warn("[BRIDGE-P3] portal {} has null axes; skipping attach", p.getUUID());
                            break;
                        }

                        // Glue check: must be physically glued to the sub-level,
                        // not just inside its bbox. Otherwise a portal that the
                        // admin DIDN'T intend to attach will inherit the
                        // sub-level's motion.
                        if (!isGluedToSubLevel(p, sl, level)) {
                            LOG.info("[BRIDGE-P3] portal {} is inside sub-level {} bbox but not glued to it; skipping",
                                    p.getUUID(), sl.getUniqueId());
                            continue;
                        }

                        // Capture source portal's ORIGINAL state ONCE (used as delta base),
                        // plus the return portal's original axes.
                        Pose3dc pose = sl.logicalPose();
                        Vec3 localPos = pose.transformPositionInverse(pos);
                        Vec3 localAxisW = pose.transformNormalInverse(axisW);
                        Vec3 localAxisH = pose.transformNormalInverse(axisH);
                        DQuaternion rot = null;
                        try { rot = p.getRotationD(); } catch (Throwable ignored) {
                            try { rot = p.getRotation(); } catch (Throwable ignored2) {}
                        }
                        UUID returnId = findReturnPortal(server, p);
                        ResourceKey<Level> returnDim = null;
                        try { returnDim = p.getDestDim(); } catch (Throwable ignored) {}
                        DQuaternion sourceOrigOrient = null;
                        try { sourceOrigOrient = p.getOrientationRotation(); } catch (Throwable ignored) {}
                        Vec3 returnAxisW = null;
                        Vec3 returnAxisH = null;
                        if (returnId != null && returnDim != null) {
                            ServerLevel dest = server.getLevel(returnDim);
                            if (dest != null) {
                                var ent2 = dest.getEntity(returnId);
                                if (ent2 instanceof Portal rp) {
                                    try {
                                        returnAxisW = ((PortalAxisAccessor) rp).ipl$getAxisW();
                                        returnAxisH = ((PortalAxisAccessor) rp).ipl$getAxisH();
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }
                        attached.put(p.getUUID(), new Attachment(sl.getUniqueId(), localPos,
                                localAxisW, localAxisH, rot,
                                returnId, returnDim, sourceOrigOrient,
                                returnAxisW, returnAxisH));
                        Phase3AttachmentSavedData.markDirty();
                        BridgeNetworking.broadcastAttach(p.getUUID(), sl.getUniqueId(), localPos, localAxisW, localAxisH, server);
                        LOG.info("[BRIDGE-P3] attached portal {} to sub-level {} (local pos {}, rotR captured={}, returnPortal={}, returnAxes captured={})",
                                p.getUUID(), sl.getUniqueId(), localPos,
                                rot != null, returnId, returnAxisW != null && returnAxisH != null);
                        // Stops at the first sub-level the portal is glued to. The attached check
                        // above keeps it from being reconsidered on later ticks.
                        break; // one sub-level per portal
                    }
                }
            }

            // Update attached portals on this level (every tick or LEAN-throttled).
            if (skipUpdates) continue;
            // Only portals in the same level as their sub-level are updated. An attachment whose
            // portal entity is elsewhere is not reached by this loop.
            for (var ent : level.getAllEntities()) {
                if (!(ent instanceof Portal p)) continue;
                Attachment a = attached.get(p.getUUID());
                if (a == null) continue;
                SubLevel sl = byId.get(a.subId);
                if (sl == null) continue; // sub-level not on this level
                try {
                    Pose3dc pose = sl.logicalPose();
                    Vec3 expectedPos = pose.transformPosition(a.localPos);
                    Vec3 expectedAxisW = pose.transformNormal(a.localAxisW);
                    Vec3 expectedAxisH = pose.transformNormal(a.localAxisH);
                    // Re-orthonormalize the transformed axes.
                    Vec3 targetAxisW = expectedAxisW.normalize();
                    // Gram-Schmidt step: W is normalised, then H loses its component along W and
                    // is normalised. Example: W=(2,0,0), H=(1,1,0) gives W=(1,0,0), H=(0,1,0).
                    Vec3 targetAxisH = expectedAxisH.subtract(
                            targetAxisW.scale(expectedAxisH.dot(targetAxisW))).normalize();

                    Vec3 currentPos = p.position();
                    Vec3 currentAxisW = ((PortalAxisAccessor) p).ipl$getAxisW();
                    Vec3 currentAxisH = ((PortalAxisAccessor) p).ipl$getAxisH();

                    // A tolerance of 1e-4 per component keeps a resting sub-level from triggering
                    // setOriginPos, setOrientation and a client sync every tick. A null reading
                    // counts as changed, so the portal is rewritten.
                    boolean posChanged = currentPos == null || !approxEqual(currentPos, expectedPos, 1e-4);
                    boolean axesChanged = currentAxisW == null || currentAxisH == null
                            || !approxEqual(currentAxisW, targetAxisW, 1e-4)
                            || !approxEqual(currentAxisH, targetAxisH, 1e-4);
                    if (!posChanged && !axesChanged) {
                        // An unchanged tick counts as success and also clears the failure streak.
                        failureCounts.remove(p.getUUID());
                        continue;
                    }

                    // Reset failure count on every actual update attempt — the counter
                    // should only fire on CONSECUTIVE failures, not cumulative ones.
                    failureCounts.remove(p.getUUID());

                    try {
                        if (posChanged) p.setOriginPos(expectedPos);
                        if (axesChanged) p.setOrientation(targetAxisW, targetAxisH);

                        // Restore the source portal's original rotation transformation.
                        if (a.originalRotationTransformation != null) {
                            // Written back after setOrientation on every applied update, so the
                            // value captured at attach time is what the portal carries once the
                            // update finishes. When none was captured, the portal's current
                            // rotation transformation is left alone.
                            try { p.setRotationTransformationD(a.originalRotationTransformation); }
                            catch (Throwable ignored) {
                                try { p.setRotationTransformation(a.originalRotationTransformation); }
                                catch (Throwable ignored2) {}
                            }
                        }

                        // Push the updated portal state to clients.
                        p.reloadAndSyncToClient();

                        // ─── Symmetric return-portal propagation ───
                        // If the source portal moved or reoriented and this
                        // portal has a known return portal, propagate the
                        // delta to the return side. Without this, teleports
                        // from the dest end go to the sub-level's ORIGINAL
                        // position.
                        if ((posChanged || axesChanged) && a.returnPortalId != null
                                && a.returnPortalDim != null) {
                            ServerLevel destLevel = server.getLevel(a.returnPortalDim);
                            if (destLevel != null) {
                                var ent2 = destLevel.getEntity(a.returnPortalId);
                                if (ent2 instanceof Portal rp) {
                                    // Position: move the return portal's destPos
                                    // to follow the source portal's new position.
                                    if (posChanged) {
                                        // The return portal's destination follows the source's new
                                        // origin, so teleports from the far end arrive where the
                                        // portal now sits on the sub-level.
                                        rp.setDestination(expectedPos);
                                    }
                                    DQuaternion srcCurrentRot = null;
                                    try { srcCurrentRot = p.getOrientationRotation(); }
                                    catch (Throwable ignored) {}
                                    // Return-side orientation: only the return
                                    // portal's AXES are changed, via
                                    // setOrientation(axisW, axisH).
                                    //
                                    // Composed axis math:
                                    //   deltaQuat = src.getOrientationRotation()
                                    //               * src_orig.getOrientationRotation().conjugate
                                    //   newReturnAxisW = deltaQuat * origReturnAxisW
                                    //   newReturnAxisH = deltaQuat * origReturnAxisH
                                    if (axesChanged && srcCurrentRot != null && a.sourceOrigOrientation != null
                                            && a.returnPortalAxisW != null && a.returnPortalAxisH != null) {
                                        DQuaternion srcInv = a.sourceOrigOrientation.getConjugated();
                                        // The conjugate of a unit quaternion is its inverse, so
                                        // delta = current * conjugate(original) is the rotation
                                        // the source has undergone since attach. Example: if the
                                        // source has turned 90 degrees about Y since attach, the
                                        // return axes end up turned 90 degrees about Y from their
                                        // captured values.
                                        DQuaternion delta = srcCurrentRot.hamiltonProduct(srcInv);
                                        Vec3 newReturnAxisW = delta.rotate(a.returnPortalAxisW);
                                        Vec3 newReturnAxisH = delta.rotate(a.returnPortalAxisH);
                                        // Re-orthonormalize against rounding drift.
                                        newReturnAxisW = newReturnAxisW.normalize();
                                        newReturnAxisH = newReturnAxisH.subtract(
                                            newReturnAxisW.scale(newReturnAxisH.dot(newReturnAxisW))).normalize();
                                        try {
                                            rp.setOrientation(newReturnAxisW, newReturnAxisH);
                                        } catch (Throwable ignored) {}
                                    }
                                    // Also set the return portal's
                                    // otherSideOrientation to the source's
                                    // current orientation.
                                    if (srcCurrentRot != null) {
                                        // Runs whenever the source orientation can be read, even
                                        // on ticks where only the position changed.
                                        try { rp.setOtherSideOrientation(srcCurrentRot); }
                                        catch (Throwable ignored) {}
                                    }
                                    // Synced separately because the return portal is a different
                                    // entity, possibly in another dimension.
                                    rp.reloadAndSyncToClient();
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        LOG.warn("[BRIDGE-P3] update failed for portal {}: {}", p.getUUID(), ex.toString());
                    }
                } catch (Throwable ex) {
                    // Only exceptions thrown while computing the expected pose or reading the
                    // current axes reach this counter. Anything thrown while applying the update
                    // is caught by the inner handler, logged, and never counted toward
                    // auto-detach.
                    int n = failureCounts.merge(p.getUUID(), 1, Integer::sum);
                    if (n >= MAX_FAILURES_BEFORE_DETACH) {
                        LOG.warn("[BRIDGE-P3] portal {} failed {} times in a row; auto-detaching",
                                p.getUUID(), n);
                        attached.remove(p.getUUID());
                        failureCounts.remove(p.getUUID());
                        Phase3AttachmentSavedData.markDirty();
                        BridgeNetworking.broadcastDetach(p.getUUID(), server);
                    } else {
                        LOG.warn("[BRIDGE-P3] portal {} update threw {} (failure {}/{}); skipping this tick",
                                p.getUUID(), ex.toString(), n, MAX_FAILURES_BEFORE_DETACH);
                    }
                }
            }
        }

        // Detect sub-levels that disappeared since the previous tick and
        // immediately detach any portals tied to them. Runs every tick,
        // regardless of the LEAN gate.
        if (!previousTickSubLevels.isEmpty()) {
            Set<UUID> disappeared = new HashSet<>(previousTickSubLevels);
            disappeared.removeAll(currentSubLevelIds);
            if (!disappeared.isEmpty()) {
                int detached = 0;
                var iter = attached.entrySet().iterator();
                while (iter.hasNext()) {
                    var entry = iter.next();
                    if (disappeared.contains(entry.getValue().subId)) {
                        LOG.info("[BRIDGE-P3] sub-level {} disappeared (disassembly?); detaching portal {}",
                                entry.getValue().subId, entry.getKey());
                        // Capture before iter.remove() invalidates the entry view.
                        UUID portalId = entry.getKey();
                        iter.remove();
                        detached++;
                        BridgeNetworking.broadcastDetach(portalId, server);
                    }
                }
                // Also prune discoveredSubLevels so removed sub-levels don't
                // stay in the seen set.
                discoveredSubLevels.removeAll(disappeared);
                if (detached > 0) {
                    Phase3AttachmentSavedData.markDirty();
                    LOG.info("[BRIDGE-P3] detached {} portal(s) due to sub-level removal", detached);
                }
            }
        }
        previousTickSubLevels.clear();
        previousTickSubLevels.addAll(currentSubLevelIds);

        // Periodic stale-attachment cleanup. We don't get an event when a portal
        // despawns, so we sweep periodically. Iterate all attached and verify
        // the portal entity still exists somewhere on the server; if not, and
        // its chunk is loaded, drop the entry. Cheap because `attached` is
        // small (only the portals the admin actually attached).
        if (++staleCheckCounter >= STALE_CHECK_INTERVAL_TICKS && !attached.isEmpty()) {
            staleCheckCounter = 0;
            // Build the set of all live Portal UUIDs across all levels.
            Set<UUID> live = new HashSet<>();
            for (ServerLevel l : server.getAllLevels()) {
                // Portals are collected from every level, so an attached portal that now lives in
                // another dimension is kept rather than dropped.
                for (var ent : l.getAllEntities()) {
                    if (ent instanceof Portal p) live.add(p.getUUID());
                }
            }
            int removed = 0;
            var iter = attached.keySet().iterator();
            while (iter.hasNext()) {
                UUID key = iter.next();
                // A portal in an unloaded chunk has not despawned: it keeps its attachment.
                Attachment a = attached.get(key);
                if (!live.contains(key)
                        && com.selsarex.sable.SableAttachment.isPortalChunkLoaded(server, a.subId, a.localPos)) {
                    iter.remove();
                    failureCounts.remove(key);
                    removed++;
                    BridgeNetworking.broadcastDetach(key, server);
                }
            }
            if (removed > 0) {
                Phase3AttachmentSavedData.markDirty();
                LOG.info("[BRIDGE-P3] stale-cleanup: removed {} attachment(s) for despawned portal(s)", removed);
            }
        }
    }
}

package com.selsarex.sable;

import com.selsarex.carrier.PortalCarrierTracker;
import com.selsarex.mixin.PortalAxisAccessor;
import com.selsarex.network.BridgeNetworking;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

public final class SableAttachment {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-sable");

    /**
     * Master switch for <em>automatic</em> portal-on-sub-level discovery.
     *
     * <p>Defaults to {@code false}.
     *
     * <ul>
     *   <li>Off (default): portal-on-sub-level attach is only done manually
     *       via {@code /iplsable}. Unattached portals are not scanned each
     *       tick.</li>
     *   <li>On (opt-in via JVM flag): every server tick, scan for portals
     *       inside sub-level bboxes (with throttling and a glue preflight)
     *       and auto-attach.</li>
     * </ul>
     *
     * <p>To enable auto-discovery, add to the JVM args:
     * {@code -Dselsarex.phase3.attach=true}
     */
    public static final boolean ATTACH = "true".equalsIgnoreCase(
        System.getProperty("selsarex.phase3.attach", "false"));

    /**
     * Threshold (bytes) below which the server defaults to "lean" profile.
     * 4 GiB = 2 ^ 32. If the JVM's max heap is below this and no explicit
     * {@code -Dselsarex.lean} property overrides, lean is on by default.
     */
    public static final long LEAN_AUTO_THRESHOLD_BYTES = 4L * 1024L * 1024L * 1024L;

    /** True when lean mode is active. Default detection: explicit
     *  {@code -Dselsarex.lean} property wins; otherwise auto-lean
     *  below {@link #LEAN_AUTO_THRESHOLD_BYTES} max heap. Drives the
     *  STALE_CHECK_INTERVAL_TICKS and tick-gating decisions below. */
    public static boolean LEAN;

    /** Human-readable reason this profile was chosen — surfaced via
     *  the boot log so an operator can see the determination at a glance. */
    public static String LEAN_REASON;
    static {
        // Resolve LEAN at class-init time so the static-final knobs below
        // can read it. JVM property always wins; the auto-detect uses max
        // heap as the discriminator (Runtime.getRuntime().maxMemory()).
        String explicit = System.getProperty("selsarex.lean");
        if (explicit != null) {
            // Any value other than a case-insensitive "true" turns lean off, including an empty
            // value.
            LEAN = "true".equalsIgnoreCase(explicit);
            LEAN_REASON = "explicit JVM flag (-Dselsarex.lean=" + explicit + ")";
        } else {
            long maxHeap = Runtime.getRuntime().maxMemory();
            // Runtime.maxMemory() returns Long.MAX_VALUE when the JVM has no heap limit, so lean
            // stays off in that case. Example: -Xmx2G reports about 2048 MB against the 4096 MB
            // threshold, so lean turns on.
            LEAN = maxHeap < LEAN_AUTO_THRESHOLD_BYTES;
            LEAN_REASON = String.format("auto-detect (heap=%d MB, threshold=%d MB)",
                maxHeap / (1024L * 1024L),
                LEAN_AUTO_THRESHOLD_BYTES / (1024L * 1024L));
        }
    }

    /**
     * Pool for pair labels. The array length is the modulus used by randomPairName.
     */
    private static final String[] PAIR_NAMES = {
        "Rich", "Bob", "Vera", "Owen", "Pete", "Grace", "Hugo", "Mira",
        "Theo", "Zara", "Finn", "Lila", "Otto", "Ruby", "Sage", "Leo",
        "Iris", "Nova", "Cleo", "Jude", "Maya", "Rex", "Tess", "Vince",
        "Wren", "Yara", "Zane", "Cora", "Dex", "Elsa", "Fox", "Gus",
        "Hazel", "Ivy", "Jax", "Kai", "Luna", "Milo", "Nora", "Otis",
        "Pip", "Quinn", "Remy", "Stella", "Tobi", "Una", "Vesper", "Wally",
        "Xena", "Yuri"
    };

    /**
     * Immutable record of one portal's attachment. Renaming or any other change replaces the whole
     * instance in the map.
     */
    public static final class Attachment {
        public final UUID subId;
        /**
         * Position and axes are stored in the sub-level's local frame. They are mapped back to
         * world space with the current pose on every update.
         */
        public final Vec3 localPos;
        public final Vec3 localAxisW;
        public final Vec3 localAxisH;
        /**
         * Null when neither rotation getter could be read at attach time. The update loop then
         * leaves the portal's rotation transformation as it is.
         */
        public final DQuaternion originalRotationTransformation;
        public final UUID returnPortalId;
        /** Dimension where returnPortalId lives (the partner portal's world). */
        public final ResourceKey<Level> returnPortalDim;
        /** Source portal's orientation rotation captured at attach time. */
        public final DQuaternion sourceOrigOrientation;
        /** Return portal's AXIS_W and AXIS_H captured at attach time
         *  (null when the return portal could not be found). */
        public final Vec3 returnPortalAxisW;
        public final Vec3 returnPortalAxisH;
        /** Human-readable pair name (e.g. "Rich", "Vera") used to label
         *  the link in logs. Fresh for the first portal of a pair to attach,
         *  inherited by its partner. May be null for legacy attachments
         *  until they are backfilled on server start. */
        public final String pairName;
        /** 1 for the portal that minted the pair name, 2 for the partner
         *  that inherited it. 0 when pairName is null. */
        public final int pairSuffix;

        public Attachment(UUID subId, Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH,
                          DQuaternion originalRotationTransformation, UUID returnPortalId,
                          ResourceKey<Level> returnPortalDim,
                          DQuaternion sourceOrigOrientation,
                          Vec3 returnPortalAxisW, Vec3 returnPortalAxisH,
                          String pairName, int pairSuffix) {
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
            this.pairName = pairName;
            this.pairSuffix = pairSuffix;
        }

        /** Constructor that leaves the pair name unset (null, suffix 0). */
        public Attachment(UUID subId, Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH,
                          DQuaternion originalRotationTransformation, UUID returnPortalId,
                          ResourceKey<Level> returnPortalDim,
                          DQuaternion sourceOrigOrientation,
                          Vec3 returnPortalAxisW, Vec3 returnPortalAxisH) {
            this(subId, localPos, localAxisW, localAxisH, originalRotationTransformation,
                 returnPortalId, returnPortalDim, sourceOrigOrientation,
                 returnPortalAxisW, returnPortalAxisH, null, 0);
        }

        /** Returns e.g. "Rich-1" or "Rich-2" or, when un-named, "(unnamed)". */
        public String label() {
            if (pairName == null) return "(unnamed)";
            return pairName + "-" + pairSuffix;
        }
    }

    /** Portal UUID -> attachment. No synchronization. */
    private static final Map<UUID, Attachment> attached = new HashMap<>();

    private static final Map<UUID, Integer> failureCounts = new HashMap<>();
    /**
     * Per-sub-level miss counter. Each tick we increment this for any
     * sub-level that was present last tick but missing this tick. Once
     * the counter reaches {@link #MAX_MISSING_TICKS_BEFORE_DETACH} we
     * conclude the sub-level is gone and detach its portals.
     * Counters are removed any tick the sub-level IS visible so transient
     * container-list hiccups don't accumulate.
     */
    private static final Map<UUID, Integer> subLevelMissingCounts = new HashMap<>();
    private static final int MAX_MISSING_TICKS_BEFORE_DETACH = 40;

    /** Counter for "this portal hasn't been seen in a stale-cleanup sweep".
     *  Accumulated across cleanup cycles; reset whenever the portal is seen.
     *  Once it reaches {@link #MAX_SWEEPS_MISSING_BEFORE_DETACH} the
     *  attachment is dropped. A portal in an unloaded chunk is not counted;
     *  one that misses several consecutive sweeps from its loaded chunk is
     *  treated as gone. */
    private static final Map<UUID, Integer> portalSweepMissingCounts = new HashMap<>();
    private static final int MAX_SWEEPS_MISSING_BEFORE_DETACH = 3;

    /**
     * Portals whose pose must be fully re-applied (origin + axes, ignoring
     * change-detection) on the next successful update, together with their
     * return portal. Set on attach, restore and degenerate-pose ticks;
     * cleared once the return portal has been synced.
     */
    private static final Set<UUID> returnNeedsResync = new HashSet<>();

    private static final int MAX_FAILURES_BEFORE_DETACH = 10;

    /** Sub-level IDs seen so far. IDs are dropped once the sub-level has
     *  been missing long enough to be treated as removed. Cleared on
     *  server stop. */
    private static final Set<UUID> discoveredSubLevels = new HashSet<>();

    private static final Map<String, Long> consideredPairsLastTick = new HashMap<>();

    /**
     * Minimum number of ticks between re-examinations of the same
     * (portal, sub-level) pair during auto-discovery.
     */
    private static final long REEXAMINE_INTERVAL_TICKS = 100L;
    private static final Map<UUID, Long> subLevelFirstSeenTick = new HashMap<>();
    private static long currentTickNumber = 0;

    /**
     * Sub-level UUIDs that were present on the PREVIOUS tick. Used to detect
     * sub-levels that have disappeared.
     */
    private static final Set<UUID> previousTickSubLevels = new HashSet<>();

    /**
     * Incremented every tick in LEAN mode; the per-portal update loop is
     * skipped on ticks where its low bit is set.
     */
    private static int leanTickGate = 0;

    /**
     * Stale-cleanup throttle counter. Each tick we increment; once it reaches
     * {@link #STALE_CHECK_INTERVAL_TICKS} we run one sweep and reset it.
     * 200 ticks (10 s) by default, 600 ticks (30 s) in lean mode.
     */
    private static int staleCheckCounter = 0;
    /**
     * This initializer depends on static initialization running in textual order. The static block
     * above has already resolved LEAN by the time this line runs. If the block were moved below
     * this field, the interval would read the default false and always be 200. Changing LEAN after
     * class init does not change this interval. It only changes the per-tick update gate.
     */
    private static final int STALE_CHECK_INTERVAL_TICKS = LEAN ? 600 : 200;

    /**
     * Picks a name uniformly at random from the pair-name pool.
     */
    public static String randomPairName() {
        // Math.random() is in [0, 1), so with 50 names the index is 0..49 and never 50. Names are
        // drawn with replacement, so two pairs can share a name.
        return PAIR_NAMES[(int) (Math.random() * PAIR_NAMES.length)];
    }

    /** Returns the pair name the given portal would inherit as a return
     *  portal, or null if no metadata is available. */
    public static String inheritedPairName(UUID returnPortalId) {
        if (returnPortalId == null) return null;
        Attachment rb = attached.get(returnPortalId);
        return rb != null ? rb.pairName : null;
    }

    /** View of the current attach map for persistence snapshotting.
     *  Caller must not mutate the returned map. */
    public static Map<UUID, Attachment> attachedSnapshot() {
        // This is the live map, not a copy. Later attaches and detaches are visible through it.
        return attached;
    }

    /** Direct map mutator used when loading saved attachments. Bypasses the
     *  attach pipeline and seeds returnNeedsResync so the first update
     *  re-syncs both ends' geometry. */
    public static void restoreAttachment(UUID portalId, Attachment a) {
        attached.put(portalId, a);
        discoveredSubLevels.add(a.subId);
        // Seeding the resync set makes the first valid update write origin and axes even if they
        // already match, and then push the return portal.
        returnNeedsResync.add(portalId);
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(SableAttachment::onTick);
        NeoForge.EVENT_BUS.addListener(SableAttachment::onServerStarted);
        NeoForge.EVENT_BUS.addListener(SableAttachment::onServerStopping);
        NeoForge.EVENT_BUS.addListener(SableAttachment::onServerStopped);
        NeoForge.EVENT_BUS.addListener(SableAttachment::onEntityLeaveLevel);
        LOG.info("[BRIDGE-SABLE] portal-on-sublevel listener: {} (manual via /iplsable always works); profile={}; reason={}",
            ATTACH ? "auto-discovery ENABLED" : "auto-discovery off",
            LEAN ? "LEAN (10 Hz, less aggressive)" : "default (20 Hz)",
            LEAN_REASON);
    }

    /**
     * On server start: load the per-world SavedData so previously-attached
     * portals keep their attachment across server restarts, then backfill
     * pair names on legacy entries.
     */
    private static void onServerStarted(ServerStartedEvent event) {
        try {
            SableSavedData.get(event.getServer());
            LOG.info("[BRIDGE-SABLE] persistence: attached map size={} after world-data load", attached.size());
            // Backfill runs after the world-data call, so entries loaded by it are the ones named
            // here. Dirtying only when something changed avoids a needless save.
            int filled = backfillUnnamedAttachments();
            if (filled > 0) {
                SableSavedData.markDirty();
                LOG.info("[BRIDGE-SABLE] backfilled pair names on {} legacy attachment(s)", filled);
            }
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-SABLE] persistence load failed: {}", t.toString());
        }
    }

    /** Assign pair names to attachments that were saved without one.
     *  For each unnamed attachment, look for an already-named partner via
     *  {@code returnPortalId} so paired portals end up with the same name
     *  (with -1/-2 suffixes). Attachments with no named partner get a fresh
     *  random name. Returns count of attachments updated. */
    private static int backfillUnnamedAttachments() {
        int filled = 0;
        // Entries that already have a name are skipped, so no pass ever renames one. When an
        // unnamed entry is reached first, it gets a fresh name with suffix 1. Its unnamed partner,
        // reached later, then finds it named and inherits the name with suffix 2. The list copy
        // allows put() while iterating.
        for (int pass = 0; pass < 2; pass++) {
            for (Map.Entry<UUID, Attachment> entry : new ArrayList<>(attached.entrySet())) {
                Attachment a = entry.getValue();
                if (a.pairName != null) continue;
                String name = null;
                int suffix = 1;
                if (a.returnPortalId != null) {
                    Attachment partner = attached.get(a.returnPortalId);
                    if (partner != null && partner.pairName != null) {
                        name = partner.pairName;
                        // The suffix is the opposite of the partner's. A partner with 1 gives 2
                        // and a partner with 2 gives 1, so both ends of a pair carry different
                        // suffixes.
                        suffix = partner.pairSuffix == 1 ? 2 : 1;
                    }
                }
                if (name == null) {
                    name = randomPairName();
                    suffix = 1;
                }
                attached.put(entry.getKey(),
                    new Attachment(a.subId, a.localPos, a.localAxisW, a.localAxisH,
                                   a.originalRotationTransformation, a.returnPortalId, a.returnPortalDim,
                                   a.sourceOrigOrientation, a.returnPortalAxisW, a.returnPortalAxisH,
                                   name, suffix));
                filled++;
            }
        }
        return filled;
    }

    private static void onServerStopping(ServerStoppingEvent event) {
        try { SableSavedData.markDirty(); } catch (Throwable t) { /* ignore */ }
        LOG.info("[BRIDGE-SABLE] server stopping; {} attachment(s) staged for save", attached.size());
    }

    /**
     * Auto-detach when an attached portal is destroyed on the server. Acts only when the
     * removal reason is KILLED, DISCARDED or absent — chunk unloads and
     * dimension changes carry other reasons and are ignored.
     */
    private static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof Portal p)) return;
        // A client discarding its copy of the portal leaves the server's attachment alone.
        if (event.getLevel().isClientSide()) return;
        UUID portalId = p.getUUID();
        if (!attached.containsKey(portalId)) return;
        // A null reason counts as destroyed, alongside KILLED and DISCARDED.
        var reason = p.getRemovalReason();
        boolean reallyDestroyed = reason == null
            || reason == Entity.RemovalReason.KILLED
            || reason == Entity.RemovalReason.DISCARDED;
        // Chunk unloads and dimension changes return here and keep the attachment. If the portal
        // is missing from its chunk while that is loaded, the stale sweep in onTick drops it.
        if (!reallyDestroyed) return;
        Attachment b = attached.remove(portalId);
        failureCounts.remove(portalId);
        returnNeedsResync.remove(portalId);
        SableSavedData.markDirty();
        // Push the detach to connected clients.
        MinecraftServer srv = event.getLevel() instanceof ServerLevel sl ? sl.getServer() : null;
        if (srv != null) BridgeNetworking.broadcastDetach(portalId, srv);
        LOG.info("[BRIDGE-SABLE] portal {} ({}) {} — detached immediately",
            portalId,
            b != null ? b.label() : "unknown",
            reason == null ? "removed (no reason)" : reason.name());
    }

    /**
     * Clear all in-memory state when the server stops, so attachments from
     * one world don't carry over into the next.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        // This runs on ServerStoppedEvent, after ServerStoppingEvent has marked the data dirty for
        // the final save. Clearing here rather than on stopping keeps the save from seeing an
        // empty map.
        attached.clear();
        discoveredSubLevels.clear();
        previousTickSubLevels.clear();
        consideredPairsLastTick.clear();
        failureCounts.clear();
        subLevelMissingCounts.clear();
        subLevelFirstSeenTick.clear();
        portalSweepMissingCounts.clear();
        returnNeedsResync.clear();
        currentTickNumber = 0;
        staleCheckCounter = 0;
        SableSavedData.clearSingleton();
        LOG.info("[BRIDGE-SABLE] server stopped; cleared in-memory state (post-save)");
    }

    /** Result of a manual attach attempt. */
    public enum AttachResult { OK, NO_AXES, NOT_GLUED, ERROR }

    /**
     * Attach a portal to the given sub-level, bypassing auto-discovery.
     *
     * <p>The call is gated on the portal being glued to the sub-level
     * (slime / honey block or glue entity contact); see
     * {@link #attachManuallyForceGlue} to skip that check.
     *
     * <p>Returns:
     * <ul>
     *   <li>{@link AttachResult#OK} on success.</li>
     *   <li>{@link AttachResult#NO_AXES} when AXIS_W/AXIS_H are null
     *       (portal not fully initialised).</li>
     *   <li>{@link AttachResult#NOT_GLUED} when the glue precondition
     *       failed.</li>
     *   <li>{@link AttachResult#ERROR} when the portal is not on a server
     *       level or on any other exception.</li>
     * </ul>
     */
    public static AttachResult attachManually(Portal portal, SubLevel subLevel) {
        return doManualAttach(portal, subLevel, /*requireGlue=*/ true);
    }

    /** Variant of {@link #attachManually} that skips the glue precondition. */
    public static AttachResult attachManuallyForceGlue(Portal portal, SubLevel subLevel) {
        return doManualAttach(portal, subLevel, /*requireGlue=*/ false);
    }

    private static AttachResult doManualAttach(Portal portal, SubLevel subLevel, boolean requireGlue) {
        try {
            // Axes are read through the mixin accessor.
            Vec3 axisW = ((PortalAxisAccessor) portal).ipl$getAxisW();
            Vec3 axisH = ((PortalAxisAccessor) portal).ipl$getAxisH();
            // Axes are checked before the level type, so a portal with null axes reports NO_AXES
            // even off a server level.
            if (axisW == null || axisH == null) {
                return AttachResult.NO_AXES;
            }
            if (!(portal.level() instanceof ServerLevel sl)) {
                return AttachResult.ERROR;
            }
            if (requireGlue && !isGluedToSubLevel(portal, subLevel, sl)) {
                LOG.info("[BRIDGE-SABLE] refused to attach portal {} to sub-level {}: no glue/slime/honey binding",
                    portal.getUUID(), subLevel.getUniqueId());
                return AttachResult.NOT_GLUED;
            }
            Pose3dc pose = subLevel.logicalPose();
            // The position goes through the inverse position transform, which undoes translation.
            // The axes are directions and go through the normal transform.
            Vec3 pos = pose.transformPositionInverse(portal.position());
            Vec3 aw = pose.transformNormalInverse(axisW);
            Vec3 ah = pose.transformNormalInverse(axisH);

            DQuaternion origRot = null;
            try { origRot = portal.getRotationD(); } catch (Throwable t) {
                try { origRot = portal.getRotation(); } catch (Throwable t2) { /* can't capture */ }
            }

            MinecraftServer srv = sl.getServer();
            // Without a server no return portal is looked up. The attachment then stores a null
            // return id, and the update loop never touches a partner.
            UUID returnId = srv != null ? findReturnPortal(srv, portal) : null;

            // Capture dest dim + source orientation.
            ResourceKey<Level> returnDim = null;
            try { returnDim = portal.getDestDim(); } catch (Throwable ignored) {}
            DQuaternion sourceOrigQ = null;
            try { sourceOrigQ = portal.getOrientationRotation(); } catch (Throwable ignored) {}

            // Capture the return portal's current axes.
            Vec3 retOrigAxisW = null, retOrigAxisH = null;
            // Return axes are captured only when the partner is loaded in its dimension right now.
            // Otherwise both stay null.
            if (srv != null && returnId != null && returnDim != null) {
                ServerLevel returnLevel = srv.getLevel(returnDim);
                if (returnLevel != null) {
                    Entity e = returnLevel.getEntity(returnId);
                    if (e instanceof Portal rp) {
                        try {
                            retOrigAxisW = ((PortalAxisAccessor) rp).ipl$getAxisW();
                            retOrigAxisH = ((PortalAxisAccessor) rp).ipl$getAxisH();
                        } catch (Throwable ignored) {}
                    }
                }
            }

            // Pair-name assignment: if the partner is already attached
            // and named, inherit (this side becomes -2). Otherwise mint a
            // fresh random name (this side becomes -1).
            String inheritedName = inheritedPairName(returnId);
            String name = inheritedName != null ? inheritedName : randomPairName();
            // Suffix 2 marks the side that inherited the name and suffix 1 marks the side that
            // minted it.
            int suffix = inheritedName != null ? 2 : 1;

            attached.put(portal.getUUID(),
                new Attachment(subLevel.getUniqueId(), pos, aw, ah, origRot,
                               returnId, returnDim, sourceOrigQ,
                               retOrigAxisW, retOrigAxisH, name, suffix));
            discoveredSubLevels.add(subLevel.getUniqueId());
            // The pose is forced on the next update even though it was just read from the portal.
            // This also pushes the return portal right away.
            returnNeedsResync.add(portal.getUUID());
            SableSavedData.markDirty();
            BridgeNetworking.broadcastAttach(portal.getUUID(), subLevel.getUniqueId(), pos, aw, ah, srv);
            LOG.info("[BRIDGE-SABLE] manually attached portal {} ({}-{}) to sub-level {} (local pos {}, returnPortal={}, returnAxes captured={})",
                portal.getUUID(), name, suffix, subLevel.getUniqueId(), pos, returnId, retOrigAxisW != null && retOrigAxisH != null);
            return AttachResult.OK;
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-SABLE] manual attach failed for portal {}: {}",
                portal.getUUID(), t.toString());
            return AttachResult.ERROR;
        }
    }

    /**
     * Checks whether the portal is glued to the supplied sub-level. We
     * accept EITHER:
     * <ul>
     *   <li>a SLIME or HONEY block in the 3×3×3 block cube around the
     *       portal's containing block, within the sub-level's bbox grown by
     *       one block, OR</li>
     *   <li>an entity whose class name contains "Glue" within 3 blocks of
     *       the portal's block whose bounding box overlaps the sub-level's
     *       bbox grown by one block.</li>
     * </ul>
     */
    public static boolean isGluedToSubLevel(Portal portal, SubLevel subLevel, ServerLevel level) {
        var bbox = subLevel.boundingBox();
        // containing() floors each coordinate, so a portal at x=-0.5 is in block x=-1.
        BlockPos portalBlockPos = BlockPos.containing(portal.position());
        double minX = bbox.minX() - 1.0, maxX = bbox.maxX() + 1.0;
        double minY = bbox.minY() - 1.0, maxY = bbox.maxY() + 1.0;
        double minZ = bbox.minZ() - 1.0, maxZ = bbox.maxZ() + 1.0;

        // Slime / honey block contact check.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos p = portalBlockPos.offset(dx, dy, dz);
                    // Block coordinates are compared as integer min corners against the bbox grown
                    // by 1 on each side. Example: with bbox minX=10.5 the limit is 9.5, so a block
                    // at x=9 is skipped and one at x=10 is tested. Blocks outside the grown box
                    // cannot count as glue even if they are slime or honey.
                    if (p.getX() < minX || p.getX() > maxX
                     || p.getY() < minY || p.getY() > maxY
                     || p.getZ() < minZ || p.getZ() > maxZ) continue;
                    BlockState s = level.getBlockState(p);
                    if (s.is(Blocks.SLIME_BLOCK) || s.is(Blocks.HONEY_BLOCK)) {
                        return true;
                    }
                }
            }
        }

        // Glue entity check.
        AABB entBox = new AABB(portalBlockPos).inflate(3.0);
        // new AABB(BlockPos) is the unit cube of the portal's block. Inflating by 3 on every side
        // gives a 7×7×7 search box around it.
        var entities = level.getEntities((Entity) null, entBox);
        for (Entity e : entities) {
            String cn = e.getClass().getName();
            // The test is a substring match on the fully qualified class name. The entity type is
            // not checked.
            if (!cn.contains("SuperGlue") && !cn.contains("Glue")) continue;
            AABB eb = e.getBoundingBox();
            // The overlap test is inclusive: an entity box that only touches the grown sub-level
            // box still counts.
            if (eb.maxX < minX || eb.minX > maxX
             || eb.maxY < minY || eb.minY > maxY
             || eb.maxZ < minZ || eb.minZ > maxZ) continue;
            return true;
        }
        return false;
    }

    /**
     * Cheap vec-equality check used for change-detection on position / axes,
     * so the portal isn't rewritten when the sub-level pose hasn't moved.
     */
    private static boolean approxEqual(Vec3 a, Vec3 b, double eps) {
        // Tolerance is per component and strict. Any NaN component compares false, so the vectors
        // count as changed.
        return Math.abs(a.x - b.x) < eps
            && Math.abs(a.y - b.y) < eps
            && Math.abs(a.z - b.z) < eps;
    }

    /**
     * Whether the chunk where an attached portal rides is loaded: its place is found through its
     * sub-level's pose. While the sub-level is not loaded either, neither is the portal's chunk.
     */
    public static boolean isPortalChunkLoaded(MinecraftServer srv, UUID subId, Vec3 localPos) {
        for (ServerLevel lvl : srv.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(lvl);
            if (container == null) continue;
            for (SubLevel s : container.getAllSubLevels()) {
                if (s.getUniqueId().equals(subId)) {
                    return lvl.hasChunkAt(BlockPos.containing(s.logicalPose().transformPosition(localPos)));
                }
            }
        }
        return false;
    }

    /**
     * Finds the portal whose position is near this portal's destination
     * and whose own destination is near this portal.
     */
    private static UUID findReturnPortal(MinecraftServer server, Portal source) {
        try {
            ResourceKey<Level> destDim = source.getDestDim();
            if (destDim == null) return null;
            ServerLevel destLevel = server.getLevel(destDim);
            if (destLevel == null) return null;

            Vec3 destPos = source.getDestPos();
            if (destPos == null) return null;
            Vec3 sourcePos = source.position();
            UUID sourceId = source.getUUID();

            // Search destination dim for a portal near destPos (within 2 blocks)
            for (Entity e : destLevel.getAllEntities()) {
                if (!(e instanceof Portal candidate)) continue;
                // The source is excluded so that a same-dimension portal whose destination lies
                // near itself cannot pair with itself.
                if (candidate.getUUID().equals(sourceId)) continue;
                // Check if candidate is near destPos
                double dist = candidate.position().distanceToSqr(destPos);
                // Distances are compared squared. 4.0 is 2 blocks, so each portal must lie within
                // 2 blocks of the other's destination.
                if (dist > 4.0) continue; // 2 block tolerance
                // Check if candidate's destination is near source position
                Vec3 candidateDest = candidate.getDestPos();
                if (candidateDest == null) continue;
                if (candidateDest.distanceToSqr(sourcePos) > 4.0) continue;
                // The first candidate meeting both conditions is returned, in iteration order.
                // Only entities currently loaded in the destination level are considered.
                return candidate.getUUID();
            }
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-SABLE] findReturnPortal failed: {}", t.toString());
        }
        return null;
    }

    private static void onTick(ServerTickEvent.Post event) {
        MinecraftServer srv = event.getServer();
        if (srv == null) return;

        // LEAN: skip the per-attached-portal update loop every other tick.
        // Auto-discovery, removal detection and stale-cleanup still run
        // every tick (stale-cleanup has its own throttle).
        boolean leanSkipUpdate = false;
        if (LEAN) {
            leanTickGate++;
            // Updates run only when the incremented gate is even, which halves the update rate (20
            // Hz to 10 Hz). On int overflow the gate wraps from Integer.MAX_VALUE (odd) to
            // Integer.MIN_VALUE (even), so the alternation continues unbroken.
            leanSkipUpdate = (leanTickGate & 0x1) != 0;
        }

        currentTickNumber++;

        Set<UUID> currentSubLevelIds = new HashSet<>();
        for (ServerLevel level : srv.getAllLevels()) {
            ServerSubLevelContainer container;
            try {
                // A level whose container lookup throws is skipped for this tick only. Its
                // sub-levels are missing from the present set on this tick.
                container = SubLevelContainer.getContainer(level);
            } catch (Throwable t) {
                continue;
            }
            if (container == null) continue;
            List<SubLevel> subs = container.getAllSubLevels();
            // Record presence and first-seen tick for every sub-level,
            // including those without attached portals.
            for (SubLevel s : subs) {
                currentSubLevelIds.add(s.getUniqueId());
                // The first-seen tick is recorded once per id and never overwritten while the id
                // stays in the map.
                subLevelFirstSeenTick.putIfAbsent(s.getUniqueId(), currentTickNumber);
            }
            // Ids are recorded before this check, so an empty level still contributes to the
            // present set.
            if (subs.isEmpty()) continue;

            // Build UUID -> SubLevel map for fast lookup
            Map<UUID, SubLevel> subMap = new HashMap<>();
            for (SubLevel sl : subs) {
                subMap.put(sl.getUniqueId(), sl);
            }

            // Track every sub-level we've seen
            for (SubLevel sl : subs) {
                discoveredSubLevels.add(sl.getUniqueId());
            }
            // Does this level host any portals we currently care about updating?
            // Lets us skip the entity iteration when there's nothing to do.
            boolean hasPortalsToUpdate = false;
            // Only attachments whose sub-level lives in this level make the entity scan
            // worthwhile. Others are handled when their own level is visited.
            if (!attached.isEmpty()) {
                for (Attachment att : attached.values()) {
                    if (subMap.containsKey(att.subId)) { hasPortalsToUpdate = true; break; }
                }
            }
            // Also process the level if auto-discovery is enabled.
            if (!hasPortalsToUpdate && !ATTACH) continue;

            // Auto-discovery (opt-in): attach unattached portals that sit
            // inside a sub-level's bbox and are glued to it.
            if (ATTACH) {
                for (Entity entity : level.getAllEntities()) {
                    if (!(entity instanceof Portal p)) continue;
                    if (attached.containsKey(p.getUUID())) continue;
                    Vec3 portalPos = p.position();
                    for (SubLevel sub : subs) {
                        // Pair key format is "<portal uuid>:<sub-level uuid>".
                        String pairKey = p.getUUID() + ":" + sub.getUniqueId();
                        // Re-examine this (portal, sub) pair at most once
                        // every REEXAMINE_INTERVAL_TICKS.
                        Long lastExamined = consideredPairsLastTick.get(pairKey);
                        if (lastExamined != null
                            && currentTickNumber - lastExamined < REEXAMINE_INTERVAL_TICKS) continue;
                        var box = sub.boundingBox();
                        boolean outside = portalPos.x < box.minX() || portalPos.x > box.maxX()
                            || portalPos.y < box.minY() || portalPos.y > box.maxY()
                            || portalPos.z < box.minZ() || portalPos.z > box.maxZ();
                        if (outside) continue;
                        // The timestamp is written only once the portal is inside the bbox. Pairs
                        // outside the box are re-tested every tick, but only with the cheap bbox
                        // test. Pairs inside it get the glue check at most once per 100 ticks.
                        consideredPairsLastTick.put(pairKey, currentTickNumber);
                        Vec3 axisW;
                        Vec3 axisH;
                        try {
                            axisW = ((PortalAxisAccessor) p).ipl$getAxisW();
                            axisH = ((PortalAxisAccessor) p).ipl$getAxisH();
                        } catch (Throwable t) {
                            LOG.warn("[BRIDGE-SABLE] axis accessor failed for portal {}: {}", p.getUUID(), t.toString());
                            // These failures concern the portal's own axes, not the sub-level. The
                            // loop breaks instead of continuing, because every other sub-level
                            // would fail the same way.
                            break;
                        }
                        if (axisW == null || axisH == null) {
                            LOG.warn("[BRIDGE-SABLE] portal {} has null axes; skipping attach", p.getUUID());
                            break;
                        }
                        // Portals glue-bound to a vanilla block by the carrier
                        // tracker are never auto-attached; manual attach is
                        // still possible.
                        if (PortalCarrierTracker.getGlueBinding(p.getUUID()) != null) {
                            LOG.info("[BRIDGE-SABLE] portal {} is glue-bound to a vanilla [M] block; refusing auto-attach to sub-level {}", p.getUUID(), sub.getUniqueId());
                            // Continue, not break: another sub-level will also be refused, but
                            // each refusal is logged.
                            continue;
                        }

                        // PRECONDITION: the portal must be glued to the
                        // sub-level, otherwise any sub-level whose bbox
                        // happens to contain the portal would absorb it.
                        if (!isGluedToSubLevel(p, sub, level)) {
                            LOG.info("[BRIDGE-SABLE] portal {} is inside sub-level {} bbox but not glued to it; skipping",
                                p.getUUID(), sub.getUniqueId());
                            continue;
                        }
                        Pose3dc pose = sub.logicalPose();
                        Vec3 localPos = pose.transformPositionInverse(portalPos);
                        Vec3 localAxisW = pose.transformNormalInverse(axisW);
                        Vec3 localAxisH = pose.transformNormalInverse(axisH);

                        // Capture original rotation transformation
                        // so we can re-apply it after pose updates
                        DQuaternion origRot = null;
                        try {
                            origRot = p.getRotationD();
                        } catch (Throwable t) {
                            try {
                                origRot = p.getRotation();
                            } catch (Throwable t2) { /* can't capture */ }
                        }

                        UUID returnId = findReturnPortal(srv, p);

                        // Capture dest dim + source orientation.
                        ResourceKey<Level> returnDim = null;
                        try { returnDim = p.getDestDim(); } catch (Throwable ignored) {}
                        DQuaternion sourceOrigQ = null;
                        try { sourceOrigQ = p.getOrientationRotation(); } catch (Throwable ignored) {}

                        // Capture the return portal's current axes.
                        Vec3 retOrigAxisW = null, retOrigAxisH = null;
                        if (returnId != null && returnDim != null) {
                            ServerLevel returnLevel = srv.getLevel(returnDim);
                            if (returnLevel != null) {
                                Entity e = returnLevel.getEntity(returnId);
                                if (e instanceof Portal rp) {
                                    try {
                                        retOrigAxisW = ((PortalAxisAccessor) rp).ipl$getAxisW();
                                        retOrigAxisH = ((PortalAxisAccessor) rp).ipl$getAxisH();
                                    } catch (Throwable ignored) {}
                                }
                            }
                        }

                        // Pair-name assignment: same logic as the manual
                        // attach path — if the partner is already
                        // attached and named, inherit (this side gets
                        // suffix 2). Otherwise mint a fresh random name
                        // (this side gets suffix 1).
                        String inheritedName = inheritedPairName(returnId);
                        String name = inheritedName != null ? inheritedName : randomPairName();
                        int suffix = inheritedName != null ? 2 : 1;

                        attached.put(p.getUUID(),
                            new Attachment(sub.getUniqueId(), localPos, localAxisW, localAxisH,
                                           origRot, returnId, returnDim, sourceOrigQ,
                                           retOrigAxisW, retOrigAxisH, name, suffix));
                        // Force a full pose sync of both ends on the
                        // first successful update.
                        returnNeedsResync.add(p.getUUID());
                        SableSavedData.markDirty();
                        // Tell connected clients about the new attachment.
                        BridgeNetworking.broadcastAttach(p.getUUID(), sub.getUniqueId(),
                            localPos, localAxisW, localAxisH, srv);
                        LOG.info("[BRIDGE-SABLE] attached portal {} ({}-{}) to sub-level {} (local pos {}, rotR captured={}, returnPortal={}, returnAxes captured={})",
                            p.getUUID(), name, suffix, sub.getUniqueId(), localPos, origRot != null, returnId, retOrigAxisW != null && retOrigAxisH != null);
                        // The first sub-level in container order that passes all checks wins. The
                        // portal then stops being scanned, because attached.containsKey skips it
                        // on later ticks.
                        break; // one sub-level per portal
                    }
                }
            }

            // Lean: skip the per-attached-portal update loop on alternate ticks.
            if (leanSkipUpdate) continue;

            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Portal p)) continue;

                Attachment att = attached.get(p.getUUID());
                if (att == null) continue;
                // A portal whose sub-level is not in this level is skipped here. Its attachment is
                // kept.
                SubLevel sub = subMap.get(att.subId);
                if (sub == null) continue;

                try {
                    Pose3dc pose = sub.logicalPose();
                    Vec3 worldPos = pose.transformPosition(att.localPos);
                    Vec3 rawAxisW = pose.transformNormal(att.localAxisW);
                    Vec3 rawAxisH = pose.transformNormal(att.localAxisH);

                    // Orthonormalize axes — rawW/rawH can drift away from
                    // unit length or become non-perpendicular.
                    Vec3 axW = rawAxisW.normalize();
                    // Gram-Schmidt step. H loses its component along W, then is normalized.
                    // Example: rawW=(2,0,0), rawH=(1,1,0) gives axW=(1,0,0). rawH·axW=1, and
                    // (1,1,0)-(1,0,0)=(0,1,0), which is already unit length. If rawH is parallel
                    // to rawW, the remainder is near zero and the cross-product check below
                    // rejects the pose.
                    Vec3 axH = rawAxisH.subtract(axW.scale(rawAxisH.dot(axW))).normalize();

                    // Validate the pose before any change-detection.
                    double rawWLenSq = rawAxisW.lengthSqr();
                    double rawHLenSq = rawAxisH.lengthSqr();
                    boolean finitePos = Double.isFinite(worldPos.x)
                        && Double.isFinite(worldPos.y)
                        && Double.isFinite(worldPos.z);
                    // Squared lengths must lie in the open range (0.25, 4), so raw axis lengths
                    // must be between 0.5 and 2. The test is on the raw axes because the
                    // normalized ones are always about 1. NaN or infinity fails Double.isFinite.
                    boolean sane = Double.isFinite(rawWLenSq) && rawWLenSq > 0.25 && rawWLenSq < 4.0
                                && Double.isFinite(rawHLenSq) && rawHLenSq > 0.25 && rawHLenSq < 4.0;
                    boolean finiteAxes = Double.isFinite(axW.x) && Double.isFinite(axW.y) && Double.isFinite(axW.z)
                                      && Double.isFinite(axH.x) && Double.isFinite(axH.y) && Double.isFinite(axH.z);
                    boolean orthoSane = false;
                    if (finiteAxes) {
                        double crossLen = axW.cross(axH).lengthSqr();
                        // For two orthonormal axes the cross product has squared length 1. The
                        // (0.5, 1.5) window rejects collapsed or badly skewed axes after
                        // normalization.
                        orthoSane = Double.isFinite(crossLen) && crossLen > 0.5 && crossLen < 1.5;
                    }

                    // A degenerate pose leaves the portal untouched. It also does not touch
                    // failureCounts, so it neither counts as a failure nor resets the streak. The
                    // resync flag makes the next valid tick rewrite origin and axes even if they
                    // compare equal.
                    if (!finitePos || !sane || !orthoSane) {
                        // Skip portal this tick and force a full pose
                        // sync on the next successful tick.
                        returnNeedsResync.add(p.getUUID());
                        LOG.debug("[BRIDGE-SABLE] portal {} skipped tick (degenerate pose): posFinite={}, rawW²={}, rawH²={}, orthoSane={}",
                            p.getUUID(), finitePos, rawWLenSq, rawHLenSq, orthoSane);
                        continue;
                    }

                    Vec3 curPos = p.position();
                    Vec3 curAxisW = ((PortalAxisAccessor) p).ipl$getAxisW();
                    Vec3 curAxisH = ((PortalAxisAccessor) p).ipl$getAxisH();

                    // A null current value counts as changed, so a portal with unset axes gets
                    // them written.
                    boolean posChanged = curPos == null || !approxEqual(curPos, worldPos, 1e-4);
                    boolean axesChanged = curAxisW == null || curAxisH == null
                        || !approxEqual(curAxisW, axW, 1e-4)
                        || !approxEqual(curAxisH, axH, 1e-4);
                    boolean forceResync = returnNeedsResync.contains(p.getUUID());

                    // An unchanged pose with no pending resync skips all writes and client sync.
                    // This keeps idle portals from being re-sent every tick.
                    if (!posChanged && !axesChanged && !forceResync) {
                        failureCounts.remove(p.getUUID());
                        continue;
                    }

                    failureCounts.remove(p.getUUID());

                    // Apply the new pose, then re-apply the captured
                    // rotation transformation.
                    try {
                        // Origin and axes are written independently, so a pure rotation does not
                        // rewrite the origin.
                        if (posChanged || forceResync) {
                            p.setOriginPos(worldPos);
                        }
                        if (axesChanged || forceResync) {
                            p.setOrientation(axW, axH);
                        }

                        // The rotation is read before the captured original is written back. It
                        // therefore holds the portal's rotation as it stood at the start of this
                        // tick. Reading it after the reset would always return the captured value.
                        // The return portal receives the inverse of this value.
                        DQuaternion rotR = att.originalRotationTransformation;
                        try {
                            DQuaternion cur = p.getRotationD();
                            if (cur != null) rotR = cur;
                        } catch (Throwable t) { /* fall back to captured */ }
                        // The captured rotation is written back after setOrientation. The D setter
                        // is tried first and the float setter is the fallback.
                        if (att.originalRotationTransformation != null) {
                            try {
                                p.setRotationTransformationD(att.originalRotationTransformation);
                            } catch (Throwable t) {
                                try {
                                    p.setRotationTransformation(att.originalRotationTransformation);
                                } catch (Throwable t2) { /* skip */ }
                            }
                        }

                        // Sync to client
                        p.reloadAndSyncToClient();

                        boolean stillNeedsResync = returnNeedsResync.contains(p.getUUID());
                        // The return portal is touched only when the origin moved or a resync is
                        // pending. An axes-only change, such as a rotation in place, updates just
                        // this portal.
                        if ((!posChanged && !stillNeedsResync)
                            || att.returnPortalId == null || att.returnPortalDim == null) {
                            continue;
                        }
                        // Point the return portal at the new world position
                        // and give it the inverse rotation transformation.
                        try {
                            ServerLevel returnLevel = srv.getLevel(att.returnPortalDim);
                            if (returnLevel != null
                                && returnLevel.getEntity(att.returnPortalId) instanceof Portal returnPortal) {
                                // The return portal's destination follows this portal's new world
                                // origin.
                                returnPortal.setDestination(worldPos);
                                if (rotR != null) {
                                    // For a unit quaternion the conjugate is its inverse, so the
                                    // return trip undoes this portal's rotation.
                                    DQuaternion inverse = rotR.getConjugated();
                                    try {
                                        returnPortal.setRotationTransformationD(inverse);
                                    } catch (Throwable t) {
                                        try {
                                            returnPortal.setRotationTransformation(inverse);
                                        } catch (Throwable t2) { /* skip */ }
                                    }
                                    try {
                                        returnPortal.setOtherSideOrientation(inverse);
                                    } catch (Throwable t) {
                                        LOG.debug("[BRIDGE-SABLE] setOtherSideOrientation unavailable: {}",
                                            t.toString());
                                    }
                                }
                                returnPortal.reloadAndSyncToClient();
                                // The flag is cleared only after the return portal was found
                                // loaded and rewritten. Until then every update of this portal is
                                // forced to a full resync. The return-portal update is retried on
                                // each of those ticks.
                                returnNeedsResync.remove(p.getUUID());
                            }
                        } catch (Throwable t2) {
                            LOG.debug("[BRIDGE-SABLE] return-portal update failed for source {}: {}",
                                p.getUUID(), t2.toString());
                        }
                    } catch (Throwable t) {
                        LOG.warn("[BRIDGE-SABLE] update failed for portal {}: {}",
                            p.getUUID(), t.toString());
                    }
                } catch (Throwable t) {
                    // Only exceptions thrown while computing and validating the pose, or reading
                    // the current pose, reach this catch. Exceptions while applying the pose are
                    // logged by the inner catch and do not count. Any tick that passes validation
                    // clears the counter first, so the count is consecutive failures. The tenth in
                    // a row detaches the portal.
                    int count = failureCounts.merge(p.getUUID(), 1, Integer::sum);
                    if (count >= MAX_FAILURES_BEFORE_DETACH) {
                        LOG.warn("[BRIDGE-SABLE] portal {} failed {} times in a row; auto-detaching",
                            p.getUUID(), count);
                        attached.remove(p.getUUID());
                        failureCounts.remove(p.getUUID());
                        returnNeedsResync.remove(p.getUUID());
                        portalSweepMissingCounts.remove(p.getUUID());
                        SableSavedData.markDirty();
                        // Push detach to all clients.
                        BridgeNetworking.broadcastDetach(p.getUUID(), srv);
                    } else {
                        LOG.warn("[BRIDGE-SABLE] portal {} update threw {} (failure {}/{}); skipping this tick",
                            p.getUUID(), t.toString(), count, MAX_FAILURES_BEFORE_DETACH);
                    }
                }
            }
        }

        // ---- Physical-removal detection ------------------------------------
        //   - any sub-level visible this tick → its miss counter is removed.
        //   - any sub-level visible last tick but NOT this tick → increment;
        //     once it has been missing for ≥ MAX_MISSING_TICKS_BEFORE_DETACH,
        //     remove it from the discovered set and detach all its portals.
        for (UUID present : currentSubLevelIds) {
            subLevelMissingCounts.remove(present);
        }
        // Build a missing-set only when a previous-tick sub-level has hit
        // the threshold; otherwise it stays null.
        Set<UUID> newMissing = null;
        if (!previousTickSubLevels.isEmpty()) {
            for (UUID prev : previousTickSubLevels) {
                if (currentSubLevelIds.contains(prev)) continue;
                if (subLevelMissingCounts.merge(prev, 1, Integer::sum) >= MAX_MISSING_TICKS_BEFORE_DETACH) {
                    if (newMissing == null) newMissing = new HashSet<>();
                    newMissing.add(prev);
                }
            }
        }
        if (newMissing != null) {
            int removed = 0;
            Iterator<Map.Entry<UUID, Attachment>> it = attached.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                if (newMissing.contains(entry.getValue().subId)) {
                    LOG.info("[BRIDGE-SABLE] sub-level {} missing {}+ ticks; detaching portal {}",
                        entry.getValue().subId, MAX_MISSING_TICKS_BEFORE_DETACH, entry.getKey());
                    UUID detachedPortalId = entry.getKey();
                    // Removing through the iterator avoids ConcurrentModificationException while
                    // walking the map.
                    it.remove();
                    returnNeedsResync.remove(detachedPortalId);
                    failureCounts.remove(detachedPortalId);
                    portalSweepMissingCounts.remove(detachedPortalId);
                    removed++;
                    BridgeNetworking.broadcastDetach(detachedPortalId, srv);
                }
            }
            // Missing ids leave both the discovered set and the counter map. If the same id
            // reappears later, it starts from zero.
            discoveredSubLevels.removeAll(newMissing);
            for (UUID id : newMissing) subLevelMissingCounts.remove(id);
            if (removed > 0) {
                SableSavedData.markDirty();
                LOG.info("[BRIDGE-SABLE] detached {} portal(s) due to sub-level removal", removed);
            }
        }
        // Roll over this-tick IDs.
        previousTickSubLevels.clear();
        // The present set is copied, not aliased. currentSubLevelIds is rebuilt each tick.
        previousTickSubLevels.addAll(currentSubLevelIds);
        // Sub-levels still being counted as missing stay in the set so their count keeps rising.
        previousTickSubLevels.addAll(subLevelMissingCounts.keySet());

        // Stale-cleanup. Runs every STALE_CHECK_INTERVAL_TICKS ticks while
        // anything is attached. Builds a snapshot of portal UUIDs currently
        // alive across all levels, then drops attachments whose portal has
        // been absent from its loaded chunk for MAX_SWEEPS_MISSING_BEFORE_DETACH
        // consecutive sweeps.
        if (++staleCheckCounter >= STALE_CHECK_INTERVAL_TICKS && !attached.isEmpty()) {
            // The counter increments every tick, even while nothing is attached. In that state it
            // keeps climbing, and a sweep runs on the first tick something is attached. At 20 TPS
            // the default is 200 ticks (10 s) and lean is 600 ticks (30 s).
            staleCheckCounter = 0;
            Set<UUID> aliveIds = new HashSet<>();
            // Portals in every level are collected. A portal that moved to another dimension
            // therefore still counts as alive.
            for (ServerLevel lvl : srv.getAllLevels()) {
                for (Entity e : lvl.getAllEntities()) {
                    if (e instanceof Portal) aliveIds.add(e.getUUID());
                }
            }
            int removed = 0;
            Iterator<UUID> sweep = attached.keySet().iterator();
            while (sweep.hasNext()) {
                UUID id = sweep.next();
                if (aliveIds.contains(id)) {
                    portalSweepMissingCounts.remove(id);
                    continue;
                }
                // A portal in an unloaded chunk is not gone (a restart, or players moving away):
                // it is kept, and not counted, until its chunk loads again.
                Attachment a = attached.get(id);
                if (!isPortalChunkLoaded(srv, a.subId, a.localPos)) continue;
                int missed = portalSweepMissingCounts.merge(id, 1, Integer::sum);
                // Removal happens on the third consecutive missed sweep. That falls 400–600 ticks
                // (20–30 s) after a portal vanishes by default, or 1200–1800 ticks in lean mode.
                // Any sweep that sees the portal resets the count.
                if (missed < MAX_SWEEPS_MISSING_BEFORE_DETACH) continue;
                // Removing through the iterator avoids ConcurrentModificationException while
                // walking the keys. The portal's other per-portal state is dropped with it.
                sweep.remove();
                failureCounts.remove(id);
                returnNeedsResync.remove(id);
                portalSweepMissingCounts.remove(id);
                removed++;
                BridgeNetworking.broadcastDetach(id, srv);
            }
            if (removed > 0) {
                SableSavedData.markDirty();
                LOG.info("[BRIDGE-SABLE] stale-cleanup: removed {} attachment(s) for portals missing {}+ sweeps",
                    removed, MAX_SWEEPS_MISSING_BEFORE_DETACH);
            }
        }

    }
}

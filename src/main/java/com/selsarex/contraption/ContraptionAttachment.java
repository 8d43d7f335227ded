package com.selsarex.contraption;

import com.selsarex.carrier.PortalCarrierTracker;
import com.selsarex.mixin.PortalAxisAccessor;
import com.selsarex.network.BridgeNetworking;
import com.selsarex.sable.SableAttachment;
import com.selsarex.util.EntityLookup;
import com.selsarex.util.PairNameMinter;
import com.selsarex.util.PortalAxisMath;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Attaches a portal pair to a Create Contraption (rotating cog, piston rig,
 * etc.) so that, as the contraption rotates or translates through the world,
 * the portal keeps tracking the captured block's coordinate frame.
 *
 * <h3>Approach: per-tick portal pose follow</h3>
 *
 * <p>Each tick the {@link ServerTickEvent.Post post-tick} handler:
 * <ol>
 *   <li>Resolves the {@link AbstractContraptionEntity} by UUID. If gone,
 *       skip.</li>
 *   <li>Recomputes the portal's world pose via
 *       {@link AbstractContraptionEntity#toGlobalVector(Vec3, float)}
 *       applied to its contraption-local position, plus
 *       {@link AbstractContraptionEntity#applyRotation(Vec3,float)} applied
 *       to its contraption-local basis vectors.</li>
 *   <li>If those changed, calls {@code Portal.setOriginPos}
 *       + {@code setOrientation}.</li>
 * </ol>
 *
 * <h3>Operator surface</h3>
 *
 * <ul>
 *   <li>System property
 *       {@code -Dselsarex.phase6.contraptions=true} — off by
 *       default.</li>
 *   <li>Programmatic API: {@link #attachManually(Portal, AbstractContraptionEntity)}
 *       to associate a portal with a contraption.</li>
 *   <li>{@link #detach(UUID)} releases the portal so it stops following
 *       the contraption.</li>
 * </ul>
 */
public final class ContraptionAttachment {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-contraption");

    /**
     * The property is read once, when the class loads. Only "true", in any letter case, enables
     * the feature; anything else, including absence, leaves it off.
     */
    public static final boolean ENABLED = "true"
            .equalsIgnoreCase(System.getProperty("selsarex.phase6.contraptions", "false"));

    public static final class Attachment {
        public final UUID contraptionEntityId;
        /** Portal origin expressed in the contraption's local frame. */
        public final Vec3 localPos;
        /** Portal W axis expressed in the contraption's local frame. */
        public final Vec3 localAxisW;
        /** Portal H axis expressed in the contraption's local frame. */
        public final Vec3 localAxisH;
        /**
         * UUID of the partner portal (the one at the other end of the
         * link). Null when no partner has been found.
         */
        public final UUID returnPortalId;
        /**
         * Display name shared by both portals in the contraption-attached
         * pair, so the link presents as one logical entity rather than two.
         */
        public final String pairName;
        /**
         * 1 or 2 — which end of the pair this is. Together with
         * {@link #pairName} this gives the display label.
         */
        public final int pairSuffix;
        /**
         * Rotation transformation (D-precision) the portal had at attach
         * time. The per-tick pose-follow re-applies it to this end and its
         * conjugate to the partner so the view stays aligned across the link.
         *
         * <p>Null means "no rotation captured".
         */
        public final DQuaternion originalRotationTransformation;

        public Attachment(final UUID contraptionEntityId, final Vec3 localPos,
                          final Vec3 localAxisW, final Vec3 localAxisH,
                          final UUID returnPortalId,
                          final String pairName, final int pairSuffix,
                          final DQuaternion originalRotationTransformation) {
            this.contraptionEntityId = contraptionEntityId;
            this.localPos = localPos;
            this.localAxisW = localAxisW;
            this.localAxisH = localAxisH;
            this.returnPortalId = returnPortalId;
            this.pairName = pairName;
            this.pairSuffix = pairSuffix;
            this.originalRotationTransformation = originalRotationTransformation;
        }

        /** Convenience for new attachments without a captured rotation. */
        public Attachment(final UUID contraptionEntityId, final Vec3 localPos,
                          final Vec3 localAxisW, final Vec3 localAxisH,
                          final UUID returnPortalId, final String pairName, final int pairSuffix) {
            this(contraptionEntityId, localPos, localAxisW, localAxisH,
                    returnPortalId, pairName, pairSuffix, null);
        }

        /** Constructor without pair name. */
        public Attachment(final UUID contraptionEntityId, final Vec3 localPos,
                          final Vec3 localAxisW, final Vec3 localAxisH, final UUID returnPortalId) {
            // This leaves pairName null and the suffix at 0. backfillUnnamedAttachments later
            // assigns names to entries in this state.
            this(contraptionEntityId, localPos, localAxisW, localAxisH, returnPortalId, null, 0, null);
        }

        /** Initial-attach constructor — no partner discovered yet. */
        public Attachment(final UUID contraptionEntityId, final Vec3 localPos,
                          final Vec3 localAxisW, final Vec3 localAxisH) {
            // This leaves the partner null, and the name null with suffix 0, until setPartner or
            // the backfill fills them in.
            this(contraptionEntityId, localPos, localAxisW, localAxisH, null, null, 0, null);
        }

        /** Display label combining {@link #pairName} & {@link #pairSuffix}. */
        public String label() {
            return PairNameMinter.labelFor(pairName, pairSuffix);
        }
    }

    /** portalEntityId → Attachment. Authoritative side: server. */
    private static final Map<UUID, Attachment> attached = new HashMap<>();

    /** Returns the live contraption attachment map. */
    public static Map<UUID, Attachment> attachedSnapshot() {
        // This returns the backing map itself, not a copy. Writes made through it bypass markDirty
        // and the client broadcasts.
        return attached;
    }

    /** Contraption entities that joined a level and still need an auto-attach scan. */
    private static final Deque<UUID> pendingAssemblyScans = new ArrayDeque<>();

    /**
     * Squared-distance threshold between a portal and the centre of the
     * nearest captured block for the portal to be auto-attached
     * (0.55 blocks, squared).
     */
    private static final double AUTO_ATTACH_RADIUS_SQ = 0.55 * 0.55;

    /**
     * This tolerance is applied per component, in blocks, when deciding whether the position has
     * changed.
     */
    private static final double POS_EPSILON = 0.0001;
    /**
     * This tolerance is applied per component to the axis vectors.
     */
    private static final double DIR_EPSILON = 0.0001;

    private ContraptionAttachment() { }

    public static void register() {
        if (!ENABLED) {
            LOG.info("[BRIDGE-P6] contraption attachment: off (set -Dselsarex.phase6.contraptions=true)");
            return;
        }

        // Sanity-check that Create's classes are loadable. If Create isn't
        // in the loader, we bail out of the listener setup instead of
        // throwing NoClassDefFoundError on the first tick.
        try {
            // Passing false for initialize loads the class without running its static
            // initialisers, which is enough to prove that Create is present.
            Class.forName("com.simibubi.create.content.contraptions.AbstractContraptionEntity",
                    false, ContraptionAttachment.class.getClassLoader());
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P6] Create not detected ({}); contraption attachment inactive",
                    t.getClass().getSimpleName());
            return;
        }

        LOG.info("[BRIDGE-P6] contraption attachment: ENABLED (per-tick portal pose follows ContraptionEntity)");
        NeoForge.EVENT_BUS.addListener(ContraptionAttachment::onServerTickPost);
        NeoForge.EVENT_BUS.addListener(ContraptionAttachment::onEntityLeaveLevel);
        NeoForge.EVENT_BUS.addListener(ContraptionAttachment::onEntityJoinLevel);
        // Load the persisted attachment map once the server has started.
        NeoForge.EVENT_BUS.addListener(ContraptionAttachment::onServerStarted);
        NeoForge.EVENT_BUS.addListener(ContraptionAttachment::onServerStopped);
    }

    public static void onServerStarted(final ServerStartedEvent event) {
        if (!ENABLED) return;
        try {
            // If loading fails, it is logged and startup continues. The backfill below then runs
            // over whatever the map already holds.
            ContraptionSavedData.get(event.getServer());
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P6] saveddata load failed: {}", t.toString());
        }
        // Older attachments don't carry pair metadata. Assign a name to
        // every unnamed attachment so the label renders sensibly going forward.
        final int backfilled = backfillUnnamedAttachments();
        // The saved data is marked dirty only when names were actually assigned, so an unchanged
        // map is not flagged for saving.
        if (backfilled > 0) {
            ContraptionSavedData.markDirty();
            LOG.info("[BRIDGE-P6] backfilled pair names on {} legacy attachment(s)", backfilled);
        }
    }

    /**
     * Assign pair names to any attachments persisted without one. An entry
     * whose partner already has a name inherits it with the complementary
     * suffix; otherwise it gets a fresh name with suffix 1. Returns the
     * count of entries backfilled — for logging.
     */
    private static int backfillUnnamedAttachments() {
        int n = 0;
        for (int pass = 0; pass < 2; pass++) {
            // The loop iterates a copy of the entries, but partner lookups read the live map. An
            // entry visited later in the same pass therefore sees names assigned earlier, and
            // inherits them with the complementary suffix.
            for (final var entry : new ArrayList<>(attached.entrySet())) {
                final Attachment a = entry.getValue();
                if (a.pairName != null) continue;
                // Find the partner if its entry exists.
                String inheritedName = null;
                int nextSuffix = 1;
                if (a.returnPortalId != null) {
                    final Attachment partner = attached.get(a.returnPortalId);
                    if (partner != null && partner.pairName != null) {
                        inheritedName = partner.pairName;
                        // Only a partner suffix of 1 yields 2. A suffix of 2, or the 0 carried by
                        // unnamed legacy entries, yields 1.
                        nextSuffix = partner.pairSuffix == 1 ? 2 : 1;
                    }
                }
                if (inheritedName == null) {
                    // First sight of this pair — mint fresh.
                    inheritedName = PairNameMinter.randomName();
                    nextSuffix = 1;
                }
                final Attachment updated = new Attachment(
                        a.contraptionEntityId, a.localPos, a.localAxisW, a.localAxisH,
                        a.returnPortalId, inheritedName, nextSuffix,
                        a.originalRotationTransformation);
                attached.put(entry.getKey(), updated);
                n++;
            }
        }
        return n;
    }

    public static void onServerStopped(final ServerStoppedEvent event) {
        if (!ENABLED) return;
        // All static state is cleared on stop, so a later server start in the same process does
        // not inherit attachments from the previous world.
        attached.clear();
        pendingAssemblyScans.clear();
        ContraptionSavedData.clearSingleton();
    }

    /**
     * Manually associate {@code portal} with {@code contraption}.
     *
     * @return true if the attachment was recorded.
     */
    public static boolean attachManually(final Portal portal, final AbstractContraptionEntity contraption) {
        if (!ENABLED) {
            LOG.warn("[BRIDGE-P6] attachManually called while disabled \u00e2\u20ac\u201d enable -Dselsarex.phase6.contraptions=true");
            return false;
        }

        try {
            final Vec3 axisW = ((PortalAxisAccessor) portal).ipl$getAxisW();
            final Vec3 axisH = ((PortalAxisAccessor) portal).ipl$getAxisH();
            // An attachment is not recorded without both axes. This path returns false without
            // logging.
            if (axisW == null || axisH == null) return false;

            final Vec3 worldPos = portal.position();
            // Create's contraption anchor, logged for diagnostics.
            final Vec3 anchor = contraption.getAnchorVec();

            // Convert the world pose into the contraption's local frame.
            final Vec3 localPos = contraption.toLocalVector(worldPos, 1.0f);
            final Vec3 localW = contraption.reverseRotation(axisW, 1.0f);
            final Vec3 localH = contraption.reverseRotation(axisH, 1.0f);

            // Pair this attach with a possible previously-attached return
            // portal: if one is recorded, reuse its pair name with the
            // complementary suffix so the two ends share a label. Otherwise
            // mint a fresh random name and start at "-1" of it.
            final UUID pendingReturn = findReturnPortalGeometric(portal);
            final String pairName;
            final int pairSuffix;
            // The partner's name is reused only when the partner already has an attachment entry
            // with a name. Otherwise this end starts a fresh name with suffix 1.
            if (pendingReturn != null && attached.containsKey(pendingReturn)) {
                final Attachment existing = attached.get(pendingReturn);
                if (existing.pairName != null) {
                    pairName = existing.pairName;
                    pairSuffix = existing.pairSuffix == 1 ? 2 : 1;
                } else {
                    pairName = PairNameMinter.randomName();
                    pairSuffix = 1;
                }
            } else {
                pairName = PairNameMinter.randomName();
                pairSuffix = 1;
            }
            // Capture the portal's rotation transformation at attach
            // time so we can preserve it across contraption rotations.
            DQuaternion originalRot = null;
            // If the rotation cannot be read, it stays null, and tickOne then never re-applies a
            // rotation for this end.
            try { originalRot = portal.getRotationD(); } catch (Throwable ignored) { /* best-effort */ }

            // A portal that is already attached has its previous entry replaced, so the local pose
            // and pair name are captured again.
            attached.put(portal.getUUID(),
                    new Attachment(contraption.getUUID(), localPos, localW, localH,
                            pendingReturn, pairName, pairSuffix, originalRot));

            // If our partner already had a recorded attachment with no
            // returnPortalId, update it to point at us.
            if (pendingReturn != null) {
                final Attachment partner = attached.get(pendingReturn);
                // The partner's link is filled in only when the partner has none yet. An existing
                // link on the partner is never overwritten here.
                if (partner != null && partner.returnPortalId == null) {
                    setPartner(pendingReturn, portal.getUUID());
                }
            }

            ContraptionSavedData.markDirty();

            // Tell clients there's a new attachment.
            try {
                final MinecraftServer server = portal.level().getServer();
                BridgeNetworking.broadcastContraptionAttach(portal.getUUID(), contraption.getUUID(),
                        localPos, localW, localH, server);
            } catch (Throwable t) {
                LOG.debug("[BRIDGE-P6] broadcast attach failed: {}", t.toString());
            }

            LOG.info("[BRIDGE-P6] attached portal {} to contraption {} as {}-{} (anchor={}, localPos={})",
                    portal.getUUID(), contraption.getUUID(), pairName, pairSuffix, anchor, localPos);
            return true;
        } catch (Throwable t) {
            LOG.warn("[BRIDGE-P6] attachManually failed for portal {} contraption {}: {}",
                    portal.getUUID(), contraption.getUUID(), t.toString());
            return false;
        }
    }

    /**
     * Find a portal that's "the return" of {@code portal} — i.e. one near
     * this portal's destination whose destDim is this portal's dimension
     * and whose destPos lies within 2 blocks of this portal's position.
     */
    private static UUID findReturnPortalGeometric(final Portal portal) {
        try {
            final ResourceKey<Level> destDim = portal.getDestDim();
            final Vec3 destPos = portal.getDestPos();
            if (destDim == null || destPos == null) return null;
            final MinecraftServer server = portal.level().getServer();
            if (server == null) return null;
            final ServerLevel destLevel = server.getLevel(destDim);
            if (destLevel == null) return null;
            // Bounded lookup near destPos.
            final AABB bb = new AABB(destPos, destPos).inflate(2.0);
            for (final Entity e : destLevel.getEntities((Entity) null, bb)) {
                if (!(e instanceof Portal other) || other == portal) continue;
                try {
                    final ResourceKey<Level> od = other.getDestDim();
                    final Vec3 op = other.getDestPos();
                    if (od == null || op == null) continue;
                    // Match: other.destDim equals OUR dim, other.destPos near our position.
                    if (od.equals(portal.level().dimension())
                            && !(op.distanceToSqr(portal.position()) > 4.0)) {
                        return other.getUUID();
                    }
                } catch (Throwable ignored) { /* per-portal failure */ }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static boolean detach(final UUID portalEntityId) {
        // Unlike the other entry points, this does not check ENABLED. Nothing is broadcast or
        // marked dirty when the portal was not attached.
        final boolean removed = attached.remove(portalEntityId) != null;
        if (removed) {
            ContraptionSavedData.markDirty();
            try {
                BridgeNetworking.broadcastContraptionDetach(portalEntityId,
                        ServerLifecycleHooks.getCurrentServer());
            } catch (Throwable t) {
                LOG.debug("[BRIDGE-P6] broadcast detach failed: {}", t.toString());
            }
        }
        return removed;
    }

    /**
     * Per-tick pose follow + assembly auto-scan.
     *
     * <p>Each tick:
     * <ol>
     *   <li>Drain {@link #pendingAssemblyScans} so contraptions that joined
     *       a level since last tick get their level's portals scored against
     *       the contraption's blocks; matches enter the {@code attached}
     *       map automatically.</li>
     *   <li>For every recorded attachment whose contraption entity is
     *       still alive, recompute world pos/axes via {@code toGlobalVector}
     *       / {@code applyRotation} and apply via {@code setOriginPos} +
     *       {@code setOrientation}.</li>
     * </ol>
     */
    public static void onServerTickPost(final ServerTickEvent.Post event) {
        if (!ENABLED) return;
        final MinecraftServer server = event.getServer();
        if (server == null) return;

        // Drain queued auto-scans (added when a ContraptionEntity joined
        // the level). Only the entries queued before this tick are drained.
        if (!pendingAssemblyScans.isEmpty()) {
            // The queue size is fixed before looping, so contraptions that join while this drain
            // runs wait until the next tick. This bounds the work done in a single tick.
            final int drainCount = pendingAssemblyScans.size();
            for (int i = 0; i < drainCount; i++) {
                final UUID pendingId = pendingAssemblyScans.poll();
                // A null from poll means the queue emptied early, so there is nothing left to
                // drain.
                if (pendingId == null) break;
                try {
                    scanContraptionForGluedPortals(server, pendingId);
                } catch (Throwable t) {
                    LOG.debug("[BRIDGE-P6] auto-scan failed for {}: {}", pendingId, t.toString());
                }
            }
        }

        if (attached.isEmpty()) return;

        // The loop runs over a snapshot of the entries. A failure on one portal is logged at debug
        // level and does not stop the others.
        for (final var entry : new ArrayList<>(attached.entrySet())) {
            final UUID portalId = entry.getKey();
            final Attachment attachment = entry.getValue();
            try {
                tickOne(server, portalId, attachment);
            } catch (Throwable t) {
                LOG.debug("[BRIDGE-P6] tick failed for portal {}: {}", portalId, t.toString());
            }
        }
    }

    /**
     * When a ContraptionEntity joins a level (server-side), schedule a
     * deferred scan of all portals in that level — the ones whose
     * positions match the contraption's captured blocks are attached and
     * then followed by {@link #onServerTickPost}.
     */
    public static void onEntityJoinLevel(final EntityJoinLevelEvent event) {
        if (!ENABLED) return;
        if (!(event.getEntity() instanceof AbstractContraptionEntity ce)) return;
        // Client-side joins are ignored. The scan is deferred to the next post-tick rather than
        // run inside the join event.
        if (event.getLevel().isClientSide()) return;
        pendingAssemblyScans.offer(ce.getUUID());
    }

    /**
     * For each portal in the contraption entity's level, check if its
     * local-frame origin lies close to a captured block's centre. If so,
     * {@code attachManually} it to the contraption.
     */
    private static void scanContraptionForGluedPortals(final MinecraftServer server, final UUID contraptionId) {
        final AbstractContraptionEntity contraption = findContraption(server, contraptionId);
        if (contraption == null) return;

        // Grab the captured-block set from the contraption's local frame.
        final Contraption contraptionObj;
        try {
            contraptionObj = contraption.getContraption();
        } catch (Throwable t) {
            return;
        }
        if (contraptionObj == null) return;
        final Map<BlockPos, ?> blocks = contraptionObj.getBlocks();
        if (blocks == null || blocks.isEmpty()) return;

        // Only portals in the contraption entity's own level are considered.
        final ServerLevel level = (ServerLevel) contraption.level();
        int matches = 0;
        int phase3Skipped = 0;
        for (final Entity e : level.getAllEntities()) {
            if (!(e instanceof Portal portal)) continue;
            final UUID portalId = portal.getUUID();
            // Portals that are already attached are skipped, so rescanning after the contraption
            // rejoins does not re-attach them or mint new names.
            if (attached.containsKey(portalId)) continue; // already handled

            // Portals captured by SableAttachment own their own movement;
            // they are not also attached here.
            if (SableAttachment.attachedSnapshot().containsKey(portalId)) {
                phase3Skipped++;
                continue;
            }

            // Convert portal world pos to contraption local frame.
            final Vec3 portalLocalAnchor;
            try {
                portalLocalAnchor = contraption.toLocalVector(portal.position(), 1.0f);
            } catch (Throwable t) {
                continue;
            }

            // Find the closest captured block centre.
            BlockPos bestBlock = null;
            double bestDelta = Double.POSITIVE_INFINITY;
            // This is a linear scan over every captured block for every portal in the level, so
            // the cost grows with portals times blocks.
            for (final BlockPos bp : blocks.keySet()) {
                final double dx = bp.getX() + 0.5 - portalLocalAnchor.x;
                final double dy = bp.getY() + 0.5 - portalLocalAnchor.y;
                final double dz = bp.getZ() + 0.5 - portalLocalAnchor.z;
                final double d2 = dx * dx + dy * dy + dz * dz;
                if (d2 < bestDelta) {
                    bestDelta = d2;
                    bestBlock = bp;
                }
            }
            // 0.55 squared is 0.3025. A portal sitting on the centre of a block face is 0.5 from
            // that block's centre (0.25 squared), so it qualifies. A portal 0.6 away from every
            // captured centre does not.
            if (bestBlock == null || bestDelta > AUTO_ATTACH_RADIUS_SQ) {
                continue;
            }

            // Found a block — pin the portal. Put the carrier tag in the
            // log so it's obvious which side of a link was glued to the
            // contraption.
            final String tag = PortalCarrierTracker.getTag(portalId);
            final boolean ok = attachManually(portal, contraption);
            if (ok) {
                LOG.info(String.format(
                        "[BRIDGE-P6] absorbed portal %s [%s] -> [C] (within %.3f blocks of captured block %s)",
                        portalId, tag, Math.sqrt(bestDelta), bestBlock));
                matches++;
            }
        }

        // The summary is logged only when the scan attached or skipped at least one portal.
        if (matches > 0 || phase3Skipped > 0) {
            LOG.info("[BRIDGE-P6] auto-attach scan for contraption {}: attached {}, skipped-by-phase3 {}",
                    contraptionId, matches, phase3Skipped);
        }
    }

    private static boolean approxEqual(final Vec3 a, final Vec3 b, final double epsilon) {
        if (a == null || b == null) return false;
        return Math.abs(a.x - b.x) < epsilon
                && Math.abs(a.y - b.y) < epsilon
                && Math.abs(a.z - b.z) < epsilon;
    }

    private static void tickOne(final MinecraftServer server,
                                 final UUID portalId, final Attachment attachment) {
        final AbstractContraptionEntity contraption = findContraption(server, attachment.contraptionEntityId);
        // When the contraption or the portal cannot be found, the tick is skipped but the
        // attachment is kept.
        if (contraption == null) return; // entity gone

        final Portal portal = findPortal(server, portalId);
        if (portal == null) return;

        // Compute world pose for this tick using the contraption's current
        // transform (partialTicks = 1).
        final Vec3 newPos = contraption.toGlobalVector(attachment.localPos, 1.0f);
        final Vec3 newAxisWraw = contraption.applyRotation(attachment.localAxisW, 1.0f);
        final Vec3 newAxisHraw = contraption.applyRotation(attachment.localAxisH, 1.0f);
        final PortalAxisMath.Result axes = PortalAxisMath.orthonormalize(newAxisWraw, newAxisHraw);
        final Vec3 newAxisW = axes.axisW();
        final Vec3 newAxisH = axes.axisH();

        // Refuse to write obviously broken frames (non-finite position or
        // axes, or near-parallel axes); skip the tick instead.
        final boolean posFinite = Double.isFinite(newPos.x) && Double.isFinite(newPos.y) && Double.isFinite(newPos.z);
        final boolean axesFinite = Double.isFinite(newAxisW.x) && Double.isFinite(newAxisW.y) && Double.isFinite(newAxisW.z)
                && Double.isFinite(newAxisH.x) && Double.isFinite(newAxisH.y) && Double.isFinite(newAxisH.z);
        boolean sane = false;
        if (axesFinite) {
            // After orthonormalisation axes are unit-length; their cross
            // product (normal) should also be unit (or near it). Catch the
            // case where contraption transform produced parallel axes.
            final Vec3 normal = newAxisW.cross(newAxisH);
            final double normalLen2 = normal.lengthSqr();
            // Both axes should be unit length here, so the squared length of their cross product
            // equals the square of the sine of the angle between them. Requiring it to be above
            // 0.5 accepts angles between roughly 45° and 135° and rejects nearly parallel axes.
            // The upper bound of 1.5 catches axes that came back longer than unit length.
            sane = Double.isFinite(normalLen2) && normalLen2 > 0.5 && normalLen2 < 1.5;
        }
        if (!posFinite || !axesFinite || !sane) {
            LOG.debug("[BRIDGE-P6] portal {} skipped tick (degenerate pose): posFinite={}, axesFinite={}, orthoSane={}",
                    portalId, posFinite, axesFinite, sane);
            return;
        }

        final Vec3 cur = portal.position();
        // Read the current portal axes so the setters are only called
        // when something actually changed.
        Vec3 curAxisW = null, curAxisH = null;
        try {
            curAxisW = ((PortalAxisAccessor) portal).ipl$getAxisW();
            curAxisH = ((PortalAxisAccessor) portal).ipl$getAxisH();
        } catch (Throwable ignored) {
            curAxisW = null;
            curAxisH = null;
        }

        // A null current position or axis counts as changed, which forces a write. The comparison
        // is per component and strict, so a difference of exactly 0.0001 counts as a change.
        final boolean posChanged = !(cur != null && approxEqual(cur, newPos, POS_EPSILON));
        final boolean axesChanged = !(curAxisW != null && curAxisH != null
                && approxEqual(curAxisW, newAxisW, DIR_EPSILON)
                && approxEqual(curAxisH, newAxisH, DIR_EPSILON));
        // When nothing moved, the method returns before the block below runs, so the captured
        // rotation is re-applied only on ticks where the pose was written.
        if (!posChanged && !axesChanged) return;

        try {
            if (posChanged) portal.setOriginPos(newPos);
            if (axesChanged) portal.setOrientation(newAxisW, newAxisH);
        } catch (Throwable t) {
            LOG.debug("[BRIDGE-P6] setOriginPos/Orientation failed for portal {}: {}", portalId, t.toString());
        }

        // Re-apply the captured rotation transformation after a pose
        // update, and its conjugate to the partner portal if it exists,
        // so the view stays aligned across the link.
        if (attachment.originalRotationTransformation != null) {
            // The double-precision setter is tried first. Only if it throws is the other setter
            // tried, and failures from that fallback are ignored.
            try {
                portal.setRotationTransformationD(attachment.originalRotationTransformation);
            } catch (Throwable t) {
                try { portal.setRotationTransformation(attachment.originalRotationTransformation); } catch (Throwable ignored) { /* fallback best-effort */ }
            }
            if (attachment.returnPortalId != null) {
                final Portal partner = EntityLookup.findPortal(server, attachment.returnPortalId);
                if (partner != null) {
                    // The partner receives the conjugate of this end's captured rotation. This
                    // happens only when this end has a captured rotation, and the partner is
                    // looked up by UUID on every such tick.
                    final DQuaternion conj = attachment.originalRotationTransformation.getConjugated();
                    try { partner.setRotationTransformationD(conj); } catch (Throwable t) {
                        try { partner.setRotationTransformation(conj); } catch (Throwable ignored) { /* fallback best-effort */ }
                    }
                }
            }
        }
    }

    /**
     * When a ContraptionEntity is killed or discarded, release every
     * attached portal so the bridge stops trying to follow a missing
     * entity. When an attached portal itself is killed or discarded, its
     * attachment is dropped.
     */
    public static void onEntityLeaveLevel(final EntityLeaveLevelEvent event) {
        if (!ENABLED) return;
        // The client discarding its copy says nothing of the server's entity, so client-side
        // leaves are ignored, as client-side joins are.
        if (event.getLevel().isClientSide()) return;
        final Entity entity = event.getEntity();
        if (entity instanceof AbstractContraptionEntity) {
            // Only treat KILLED / DISCARDED as a permanent contraption removal.
            final Entity.RemovalReason reason = entity.getRemovalReason();
            // Any other removal reason, such as chunk unloading, leaves the attachments in place,
            // so following resumes once the contraption entity can be found again.
            if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) {
                return;
            }
            final UUID contraptionId = entity.getUUID();
            // Find all portals attached to this contraption.
            final List<UUID> toDetach = new ArrayList<>();
            // Matching entries are removed through the iterator while the loop walks the live map.
            // Their ids are kept so each removal can be broadcast afterwards.
            final Iterator<Map.Entry<UUID, Attachment>> it = attached.entrySet().iterator();
            while (it.hasNext()) {
                final var e = it.next();
                if (contraptionId.equals(e.getValue().contraptionEntityId)) {
                    toDetach.add(e.getKey());
                    it.remove();
                }
            }
            if (!toDetach.isEmpty()) {
                ContraptionSavedData.markDirty();
                final MinecraftServer server = entity.level().getServer();
                for (final UUID pid : toDetach) {
                    try { BridgeNetworking.broadcastContraptionDetach(pid, server); } catch (Throwable ignored) { /* best-effort */ }
                }
                LOG.info("[BRIDGE-P6] contraption {} removed ({}); detached {} portal(s)",
                        contraptionId, reason, toDetach.size());
            }
            return;
        }
        if (entity instanceof Portal) {
            // Only a KILLED / DISCARDED portal drops its attachment.
            final Entity.RemovalReason reason = entity.getRemovalReason();
            // As with contraptions, a portal leaving for any other reason keeps its attachment.
            if (reason != Entity.RemovalReason.KILLED && reason != Entity.RemovalReason.DISCARDED) {
                return;
            }
            final UUID portalId = entity.getUUID();
            if (attached.remove(portalId) != null) {
                ContraptionSavedData.markDirty();
                try {
                    BridgeNetworking.broadcastContraptionDetach(portalId, entity.level().getServer());
                } catch (Throwable ignored) { /* best-effort */ }
                LOG.info("[BRIDGE-P6] portal {} removed ({}); detached", portalId, reason);
            }
        }
    }

    /**
     * Current world velocity (blocks per second) of a portal's
     * contraption-relative pose. Zero when not tracked, when the
     * contraption entity is missing, or when the contraption is stalled.
     */
    public static Vec3 portalWorldVelocity(final UUID portalId, final MinecraftServer server) {
        // Every exit path that lacks data, or that fails, returns zero rather than null, so
        // callers can add the result without checking it.
        if (!ENABLED) return Vec3.ZERO;
        if (server == null) return Vec3.ZERO;
        final Attachment a = attached.get(portalId);
        if (a == null) return Vec3.ZERO;
        final AbstractContraptionEntity contraption = findContraption(server, a.contraptionEntityId);
        if (contraption == null) return Vec3.ZERO;
        try {
            // If the stall check throws, the velocity is still computed.
            if (contraption.isStalled()) return Vec3.ZERO;
        } catch (Throwable ignored) { /* defensive */ }
        try {
            final Vec3 now = contraption.toGlobalVector(a.localPos, 1.0f);
            final Vec3 prev = contraption.toGlobalVector(a.localPos, 0.0f);
            // The difference between the pose at partialTicks 1 and at 0 is the displacement over
            // one tick. Multiplying by 20, the server tick rate, gives blocks per second. For
            // example, 0.05 blocks per tick becomes 1.0 block per second.
            return now.subtract(prev).scale(20.0);
        } catch (Throwable t) {
            return Vec3.ZERO;
        }
    }

    /** Convenience: world velocity computed at the partner of this portal. */
    public static Vec3 partnerPortalWorldVelocity(final UUID portalId, final MinecraftServer server) {
        if (!ENABLED) return Vec3.ZERO;
        if (server == null) return Vec3.ZERO;
        final Attachment a = attached.get(portalId);
        // The result is zero unless the partner portal also has its own attachment entry.
        if (a == null || a.returnPortalId == null) return Vec3.ZERO;
        return portalWorldVelocity(a.returnPortalId, server);
    }

    /** Bind a returnPortalId to an existing attachment. */
    public static boolean setPartner(final UUID portalId, final UUID returnPortalId) {
        final Attachment a = attached.get(portalId);
        if (a == null) return false;
        // Replace with a new record carrying the partner; pair metadata and
        // rotation transformation pass through unchanged.
        attached.put(portalId, new Attachment(
                a.contraptionEntityId, a.localPos, a.localAxisW, a.localAxisH,
                returnPortalId, a.pairName, a.pairSuffix, a.originalRotationTransformation));
        ContraptionSavedData.markDirty();
        return true;
    }

    private static AbstractContraptionEntity findContraption(final MinecraftServer server, final UUID id) {
        return EntityLookup.findContraption(server, id);
    }

    private static Portal findPortal(final MinecraftServer server, final UUID id) {
        return EntityLookup.findPortal(server, id);
    }
}

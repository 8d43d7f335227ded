package com.selsarex.sable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Experimental: keeps two paired portals' rotation transformations in
 * step with each other every server tick.
 *
 * For each registered (source, partner) pair, a rotation {@code slaveRot}
 * is computed and written to the source portal, while its conjugate is
 * written to the partner portal, so the two rotations are always mutual
 * inverses.
 *
 * Modes:
 *   - SIMPLE (default): {@code slaveRot = rotL_partner · conj(rotL_source)}.
 *   - DELTA: {@code slaveRot = rotL_partner · conj(partnerCaptured)
 *     · source.origRot · conj(rotL_source · conj(sourceCaptured))}, using
 *     orientations captured at attach time.
 *
 * All portal operations are wrapped in null checks and try/catch so the
 * class cannot abort the tick if IPL internals change.
 *
 * Gated behind {@code -Dselsarex.mirror_mode=true}. Zero impact
 * when disabled.
 *
 * Related system property:
 *   selsarex.mirror_mode.debug   (default false)
 *     — emit an INFO log line with the computed rotation per pair,
 *       rate-limited per source.
 */
public final class MirrorMode {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-mirror");

    /**
     * Read once at class load, so changing the property later has no effect until restart. Any
     * value other than "true" (case-insensitive) leaves mirror mode off.
     */
    public static final boolean ENABLED =
        "true".equalsIgnoreCase(
            System.getProperty("selsarex.mirror_mode", "false"));

    /** Default true. Only used when {@link #ENABLED} is also true.
     *  When true, a pair is only mirrored if both sides are registered;
     *  when false, mirrors every pair. */
    public static final boolean BILATERAL_ONLY = !"false".equalsIgnoreCase(
        System.getProperty("selsarex.mirror_mode.bilateral_only", "true"));

    /**
     * Selection for {@code slaveRot} computation — see class javadoc.
     *
     * <ul>
     *   <li>{@link #SIMPLE}: {@code slaveRot = rotL_partner · conj(rotL_source)}.</li>
     *   <li>{@link #DELTA}: combined quaternion identity using the
     *       orientations captured at attach time; see
     *       {@link #computeDeltaFormula}.</li>
     * </ul>
     */
    public enum Formula { SIMPLE, DELTA }

    /**
     * Resolved once at class load, so the formula cannot change while the server runs.
     */
    public static final Formula FORMULA = parseFormula();

    private static Formula parseFormula() {
        String raw = System.getProperty("selsarex.mirror_mode.formula");
        // A missing or blank property selects SIMPLE with no warning. Otherwise the value is
        // trimmed and lower-cased, so " Delta " selects DELTA.
        if (raw == null || raw.isBlank()) return Formula.SIMPLE;
        switch (raw.trim().toLowerCase()) {
            case "simple": return Formula.SIMPLE;
            case "delta":  return Formula.DELTA;
            default:
                LOG.warn("[BRIDGE-MIRROR] unknown formula '{}', falling back to SIMPLE", raw);
                return Formula.SIMPLE;
        }
    }

    /**
     * When true, emit an INFO log line with the computed rotation for
     * each processed pair. Default <code>false</code>.
     *
     * <p>See {@link #DEBUG_LOG_INTERVAL_TICKS} for the per-source
     * log-rate cap that keeps the console readable during active mirror
     * mode.
     */
    public static final boolean DEBUG = "true".equalsIgnoreCase(
        System.getProperty("selsarex.mirror_mode.debug", "false"));

    /**
     * Minimum ticks between DEBUG log emissions per source UUID.
     */
    private static final int DEBUG_LOG_INTERVAL_TICKS = 100;
    /**
     * Keyed by the side each pair is processed from: the lower-UUID side, or the only registered
     * side. Only the tick listener touches it, so it has no locking.
     */
    private static final Map<UUID, Long> lastLoggedTickPerSource = new HashMap<>();

    /** Every this many ticks, entries in {@link #lastLoggedTickPerSource}
     *  whose UUIDs are no longer attached are dropped, so the map does
     *  not grow unbounded as portals come and go. */
    private static final int LOG_MAP_SWEEP_INTERVAL_TICKS = 600;
    private static int sweepCounter = 0;

    /**
     * Counts post-tick events once enabled. It advances even on ticks that do no work, so the
     * debug interval is measured in real server ticks.
     */
    private static long tickCounter = 0L;

    private MirrorMode() {}

    /** Wire the per-tick listener. Does nothing except log when
     *  {@link #ENABLED} is off. */
    public static void register() {
        if (!ENABLED) {
            LOG.info("[BRIDGE-MIRROR] mirror_mode: off (set -Dselsarex.mirror_mode=true)");
            return;
        }
        LOG.info("[BRIDGE-MIRROR] mirror_mode: ENABLED (formula={}, bilateral_only={}, debug={})",
            FORMULA, BILATERAL_ONLY, DEBUG);
        NeoForge.EVENT_BUS.addListener(MirrorMode::onServerTickPost);
    }

    private static void onServerTickPost(ServerTickEvent.Post event) {
        if (!ENABLED) return;
        tickCounter++;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        // Read once per tick; the sweep and the pair walk both use this same map.
        Map<UUID, SableAttachment.Attachment> snapshot = SableAttachment.attachedSnapshot();

        // Periodic sweep of the log-rate cap map — drop entries for UUIDs
        // no longer in the attachment snapshot.
        if (++sweepCounter >= LOG_MAP_SWEEP_INTERVAL_TICKS) {
            sweepCounter = 0;
            if (!lastLoggedTickPerSource.isEmpty()) {
                // With an empty snapshot this clears the whole map. The sweep runs before the
                // empty check below, so stale entries are dropped even after the last attachment
                // is removed.
                lastLoggedTickPerSource.keySet().retainAll(snapshot.keySet());
            }
        }

        if (snapshot.isEmpty()) return;

        // Walk each (source, partner) pair. In BILATERAL_ONLY mode we
        // only act when BOTH directions are registered.
        for (Map.Entry<UUID, SableAttachment.Attachment> entry : snapshot.entrySet()) {
            UUID sourceId = entry.getKey();
            SableAttachment.Attachment sourceAttach = entry.getValue();
            if (sourceAttach == null) continue;
            UUID partnerId = sourceAttach.returnPortalId;
            if (partnerId == null) continue;

            // When BILATERAL_ONLY is false the partner may be absent from the snapshot, so
            // partnerAttach below can be null. findPortal does not read that argument.
            if (BILATERAL_ONLY && !snapshot.containsKey(partnerId)) {
                // Partner isn't registered; leave the source alone.
                continue;
            }

            // Process each pair exactly once per (A, B) unordered pair:
            // visit from the lower-UUID side and skip the higher-UUID side, unless the
            // lower side is not registered and so is never visited.
            if (sourceId.compareTo(partnerId) > 0 && snapshot.containsKey(partnerId)) continue;

            SableAttachment.Attachment partnerAttach = snapshot.get(partnerId);
            // Catching Throwable keeps one broken pair from stopping the other pairs or the tick.
            // Failures are logged at DEBUG level, so they are silent at default log settings.
            try {
                processPair(server, sourceId, sourceAttach, partnerId, partnerAttach);
            } catch (Throwable t) {
                // Isolate failures to this pair.
                LOG.debug("[BRIDGE-MIRROR] pair {} <-> {} processing failed: {}",
                    sourceId, partnerId, t.toString());
            }
        }
    }

    /**
     * Process one symmetric portal pair.
     *
     * <p>SIMPLE formula (default):
     * <pre>
     * slaveRot = rotL_partner · conj(rotL_source)
     * </pre>
     *
     * <p>DELTA formula (opt-in): see {@link #computeDeltaFormula}.
     *
     * <p>The source portal receives {@code slaveRot}, the partner
     * receives {@code conj(slaveRot)}.
     */
    private static void processPair(MinecraftServer server,
                                    UUID sourceId, SableAttachment.Attachment sourceAttach,
                                    UUID partnerId, SableAttachment.Attachment partnerAttach) {
        // The partner's dimension is required here, even though findPortal could find the partner
        // by scanning every level.
        if (sourceAttach.returnPortalDim == null) return; // can't find partner reliably
        Portal source = findPortal(server, sourceId, sourceAttach);
        if (source == null) return;
        // Tries the dimension captured on the source attachment before scanning all levels.
        Portal partner = findPortal(server, partnerId, partnerAttach, sourceAttach.returnPortalDim);
        if (partner == null) return;

        DQuaternion rotL_source  = safeOrientation(source);
        DQuaternion rotL_partner = safeOrientation(partner);
        // A failed orientation read skips the pair for this tick only; it is tried again next
        // tick.
        if (rotL_source == null || rotL_partner == null) return;

        // Operand order matters because quaternions do not commute. For unit quaternions the
        // conjugate is the inverse, so SIMPLE gives the rotation from the source's orientation to
        // the partner's. Example: source at identity and partner at 90° about Y gives slaveRot =
        // 90° about Y, and the partner receives −90°.
        DQuaternion slaveRot = (FORMULA == Formula.DELTA)
            ? computeDeltaFormula(sourceAttach, partnerAttach,
                rotL_source, rotL_partner, source, partner)
            : rotL_partner.hamiltonProduct(rotL_source.getConjugated());
        // In this method only the DELTA branch can produce null, when a capture field is missing.
        if (slaveRot == null) {
            if (DEBUG) {
                // Logged at DEBUG level, although the rotation line below uses INFO.
                LOG.debug("[BRIDGE-MIRROR] delta formula unavailable for pair {} <-> {}; skipping tick",
                    sourceId, partnerId);
            }
            return;
        }

        // Write both sides so they stay mutual inverses:
        //   source.rotR  = slaveRot
        //   partner.rotR = conj(slaveRot)
        enforceBothSides(source, partner, slaveRot);
        // Log once per source per DEBUG_LOG_INTERVAL_TICKS.
        if (DEBUG) {
            // A source logged at tick 100 logs again at tick 200 at the earliest. The first
            // processed tick always logs, because no entry exists yet.
            Long lastLogged = lastLoggedTickPerSource.get(sourceId);
            if (lastLogged == null || (tickCounter - lastLogged) >= DEBUG_LOG_INTERVAL_TICKS) {
                LOG.info("[BRIDGE-MIRROR] pair {} <-> {} live rotR = {} (formula={})",
                    sourceId, partnerId, slaveRot, FORMULA);
                lastLoggedTickPerSource.put(sourceId, tickCounter);
            }
        }
    }

    /**
     * DELTA formula — computes the new {@code rotR_slave} via the
     * combined quaternion identity
     *
     * <pre>
     *   dP       = rotL_source_live · conj(sourceOrigOrientation)
     *   rotR_new = rotL_partner_live
     *            · conj(partnerCaptured)
     *            · source.origRot
     *            · conj(dP)
     * </pre>
     *
     * <p>Required capture fields on the source attachment:
     * {@code originalRotationTransformation} (= source.origRot),
     * {@code sourceOrigOrientation} (= rotL_source at capture),
     * {@code returnPortalAxisW/H} (for reconstructing
     * {@code partnerCaptured} — see {@link #reconstructPartnerOrientation}).
     *
     * @return combined {@code rotR_slave} to apply on the source, or
     *         {@code null} if any required capture field is missing.
     */
    private static DQuaternion computeDeltaFormula(
            SableAttachment.Attachment sourceAttach,
            SableAttachment.Attachment partnerAttach,
            DQuaternion rotL_source, DQuaternion rotL_partner,
            Portal source, Portal partner) {
        // DELTA needs all three captures. If one is missing, the pair is skipped every tick rather
        // than falling back to SIMPLE.
        if (sourceAttach.originalRotationTransformation == null) return null;
        if (sourceAttach.sourceOrigOrientation == null) return null;
        DQuaternion src_origRot = sourceAttach.originalRotationTransformation;
        DQuaternion src_capOri  = sourceAttach.sourceOrigOrientation;

        // Partner orientation rebuilt from the partner axis basis
        // captured on the source attachment.
        DQuaternion partnerCaptured = reconstructPartnerOrientation(sourceAttach);
        if (partnerCaptured == null) return null;

        // dP is how far the source has turned since capture, and it is the identity while the
        // source is unmoved. If the partner also still matches partnerCaptured, the result reduces
        // to source.origRot, so at capture time the portal keeps its original rotation.
        DQuaternion dP = rotL_source.hamiltonProduct(src_capOri.getConjugated());
        return rotL_partner
            .hamiltonProduct(partnerCaptured.getConjugated())
            .hamiltonProduct(src_origRot)
            .hamiltonProduct(dP.getConjugated());
    }

    /** Build the unit quaternion for the rotation whose columns are the
     *  orthonormalized captured return-portal axes (W, H, W × H).
     *  Returns null if the axes are missing or anything throws. */
    private static DQuaternion reconstructPartnerOrientation(
            SableAttachment.Attachment attach) {
        try {
            Vec3 axW = attach.returnPortalAxisW;
            Vec3 axH = attach.returnPortalAxisH;
            if (axW == null || axH == null) return null;

            // Normalize W and orthonormalize H (Gram-Schmidt against W).
            Vec3 wN = axW.normalize();
            // Removes H's component along W so the basis is orthogonal. Example: W=(2,0,0),
            // H=(1,1,0) gives wN=(1,0,0), hOrth=(0,1,0), N=(0,0,1), which is the identity matrix
            // and the identity quaternion.
            Vec3 hOrth = axH.subtract(wN.scale(axH.dot(wN))).normalize();
            // Cross-product gives N = W × H.
            Vec3 nN = new Vec3(
                wN.y * hOrth.z - wN.z * hOrth.y,
                wN.z * hOrth.x - wN.x * hOrth.z,
                wN.x * hOrth.y - wN.y * hOrth.x);

            // W, H and N are the matrix columns. N = W × H keeps the basis right-handed, giving
            // the determinant +1 that a rotation needs.
            return matrixToQuaternion(
                wN.x, hOrth.x, nN.x,
                wN.y, hOrth.y, nN.y,
                wN.z, hOrth.z, nN.z);
        } catch (Throwable t) {
            // Any failure yields null, so computeDeltaFormula returns null and the pair is skipped
            // for this tick.
            return null;
        }
    }

    /** Shepperd's method — convert a 3×3 orthonormal rotation matrix
     *  to a unit quaternion without singularities. */
    private static DQuaternion matrixToQuaternion(
            double m00, double m01, double m02,
            double m10, double m11, double m12,
            double m20, double m21, double m22) {
        double trace = m00 + m11 + m22;
        double qx, qy, qz, qw;
        // Each branch divides by an s built from the largest of the trace and the diagonal terms,
        // which keeps s away from zero. For the identity: trace 3, s = 4, qw = 1, and the rest are
        // 0.
        if (trace > 0.0) {
            double s = Math.sqrt(trace + 1.0) * 2.0;
            qw = 0.25 * s;
            qx = (m21 - m12) / s;
            qy = (m02 - m20) / s;
            qz = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            double s = Math.sqrt(1.0 + m00 - m11 - m22) * 2.0;
            qw = (m21 - m12) / s;
            qx = 0.25 * s;
            qy = (m01 + m10) / s;
            qz = (m02 + m20) / s;
        } else if (m11 > m22) {
            double s = Math.sqrt(1.0 + m11 - m00 - m22) * 2.0;
            qw = (m02 - m20) / s;
            qx = (m01 + m10) / s;
            qy = 0.25 * s;
            qz = (m12 + m21) / s;
        } else {
            double s = Math.sqrt(1.0 + m22 - m00 - m11) * 2.0;
            qw = (m10 - m01) / s;
            qx = (m02 + m20) / s;
            qy = (m12 + m21) / s;
            qz = 0.25 * s;
        }
        // Argument order is x, y, z, w, the same order SableSavedData uses when rebuilding
        // quaternions.
        return new DQuaternion(qx, qy, qz, qw);
    }

    /**
     * Write {@code slaveRot} onto the source portal and its conjugate
     * onto the partner, then sync both to clients. Falls back to
     * {@code setRotationTransformation} if the double-precision setter
     * fails; any remaining failure is ignored.
     */
    private static void enforceBothSides(Portal a, Portal b, DQuaternion slaveRot) {
        // The source gets slaveRot and the partner its conjugate, so the two rotations cancel.
        // Each setter falls back to the other and failures are silent, so one side can keep its
        // old rotation.
        try { a.setRotationTransformationD(slaveRot); } catch (Throwable ignored) { try { a.setRotationTransformation(slaveRot); } catch (Throwable ignored2) {} }
        try { b.setRotationTransformationD(slaveRot.getConjugated()); } catch (Throwable ignored) { try { b.setRotationTransformation(slaveRot.getConjugated()); } catch (Throwable ignored2) {} }
        // Syncing runs after both writes, even if a write failed. It happens every tick for every
        // pair, whether or not the value changed.
        try { a.reloadAndSyncToClient(); } catch (Throwable ignored) {}
        try { b.reloadAndSyncToClient(); } catch (Throwable ignored) {}
    }

    private static Portal findPortal(MinecraftServer server, UUID id, SableAttachment.Attachment attach) {
        // Slow path — walks every dimension.
        for (ServerLevel lvl : server.getAllLevels()) {
            // The first level holding a Portal with this id wins. An entity of another type with
            // the same id is passed over.
            Entity e = lvl.getEntity(id);
            if (e instanceof Portal p) return p;
        }
        return null;
    }

    /** Try the given {@code dim} first, fall back to a full-dimension
     *  scan. Used for the partner side because the partner's level
     *  is known from our capture metadata. */
    private static Portal findPortal(MinecraftServer server, UUID id,
                                     SableAttachment.Attachment attach,
                                     ResourceKey<Level> dim) {
        // A null dimension, an unloaded level, or a non-Portal entity there all fall back to the
        // full scan.
        if (dim != null) {
            ServerLevel lvl = server.getLevel(dim);
            if (lvl != null) {
                Entity e = lvl.getEntity(id);
                if (e instanceof Portal p) return p;
            }
        }
        return findPortal(server, id, attach);
    }

    /** Defensive wrapper around {@code Portal.getOrientationRotation()} —
     *  returning null lets the caller bail for this tick rather than
     *  aborting. */
    private static DQuaternion safeOrientation(Portal p) {
        try {
            return p.getOrientationRotation();
        } catch (Throwable t) {
            return null;
        }
    }

    /** Whether mirror mode is enabled. */
    public static boolean isActive() { return ENABLED; }
}

package com.selsarex.sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Velocity helpers for portals attached to Sable sub-levels: world-frame portal
 * velocity (linear + ω × r), partner-portal velocity, rotation of pocket-space
 * vectors, and scale/cap tunables read from system properties.
 */
public final class VelocityTransfer {

    private static final Logger LOG = LoggerFactory.getLogger("iplsable-veltransfer");

    /** Master enable. Off unless the system property is set to "true". */
    public static final boolean ENABLED = "true".equalsIgnoreCase(
        System.getProperty("selsarex.velocity_transfer", "false"));

    /** Algorithm mode, selected by system property; defaults to PROPER. */
    public enum Mode { PROPER, LEGACY }
    public static final Mode MODE = parseMode();

    /**
     * Unset or blank selects PROPER. Otherwise the value is trimmed and matched
     * case-insensitively, and any unknown value logs a warning and also selects PROPER.
     */
    private static Mode parseMode() {
        String raw = System.getProperty("selsarex.velocity_transfer.mode");
        if (raw == null || raw.isBlank()) return Mode.PROPER;
        String mode = raw.trim().toLowerCase();
        switch (mode) {
            case "proper": return Mode.PROPER;
            case "legacy": return Mode.LEGACY;
            default:
                LOG.warn("[BRIDGE-VELTRANSFER] unknown mode '{}', falling back to PROPER", mode);
                return Mode.PROPER;
        }
    }

    /** Multiplier applied by {@link #applyTunables}. Default 1.0. */
    public static final double SCALE = parseDouble("selsarex.velocity_transfer.scale", 1.0);
    /** Cap on velocity magnitude, m/s. &lt;= 0 disables the cap. */
    public static final double MAX_MAGNITUDE = parseDouble("selsarex.velocity_transfer.max", 40.0);

    /**
     * Returns the fallback when the property is unset, blank or not parseable as a double, so one
     * bad property never stops class initialisation.
     */
    private static double parseDouble(String key, double fallback) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isBlank()) return fallback;
        try { return Double.parseDouble(raw); }
        catch (NumberFormatException e) {
            LOG.warn("[BRIDGE-VELTRANSFER] {}={} not a number; using {}", key, raw, fallback);
            return fallback;
        }
    }

    /** Logs the current toggle state. */
    public static void register() {
        if (ENABLED) {
            LOG.info("[BRIDGE-VELTRANSFER] velocity_transfer: ENABLED (mode={}, scale={}, max={} m/s)",
                MODE, SCALE, MAX_MAGNITUDE > 0 ? Double.toString(MAX_MAGNITUDE) : "uncapped");
        } else {
            LOG.info("[BRIDGE-VELTRANSFER] velocity_transfer: off");
        }
    }

    /**
     * Apply the tunable SCALE and MAX_MAGNITUDE to a candidate velocity.
     */
    public static Vec3 applyTunables(Vec3 raw) {
        if (raw == null) return Vec3.ZERO;
        // At a scale of exactly 1.0 the input instance is returned as-is instead of a scaled copy.
        Vec3 v = (SCALE == 1.0) ? raw : raw.scale(SCALE);
        if (MAX_MAGNITUDE <= 0) return v;
        // Squared magnitudes are compared so that the common under-cap case needs no square root.
        double magSqr = v.lengthSqr();
        double lim = MAX_MAGNITUDE * MAX_MAGNITUDE;
        if (magSqr <= lim) return v;
        // This shrinks the vector to exactly MAX_MAGNITUDE and keeps its direction. For example,
        // with a max of 40, (30, 40, 0) has length 50, the factor is 0.8, and the result is (24,
        // 32, 0).
        double scale = MAX_MAGNITUDE / Math.sqrt(magSqr);
        return v.scale(scale);
    }

    /**
     * Portal's WORLD-FRAME velocity at the sampled world position, taking sub-level
     * motion (linear + ω × r about the sub-level's logical pose position) into account.
     * Returns zero when disabled, unattached, or the sub-level state is unavailable.
     */
    public static Vec3 portalWorldVelocity(UUID portalId, Vec3 sampledWorldPos,
                                            MinecraftServer server) {
        // Each early return yields zero, so callers can add the result without null checks.
        if (!ENABLED || server == null) return Vec3.ZERO;
        SableAttachment.Attachment a = SableAttachment.attachedSnapshot().get(portalId);
        if (a == null) return Vec3.ZERO;
        ServerSubLevel sub = findSubLevel(server, a.subId);
        if (sub == null) return Vec3.ZERO;

        Vector3d linear = sub.latestLinearVelocity;
        Vector3d angular = sub.latestAngularVelocity;
        if (linear == null || angular == null) return Vec3.ZERO;

        Pose3dc pose;
        // Any Throwable from the pose lookup is treated as "state unavailable" rather than
        // propagated.
        try { pose = sub.logicalPose(); } catch (Throwable t) { return Vec3.ZERO; }
        if (pose == null) return Vec3.ZERO;
        Vector3dc subLevelPos = pose.position();

        // r runs from the sub-level's pose position, not its block origin, to the sampled point.
        double dx = sampledWorldPos.x - subLevelPos.x();
        double dy = sampledWorldPos.y - subLevelPos.y();
        double dz = sampledWorldPos.z - subLevelPos.z();

        // This is ω × r. For example, ω = (0, 1, 0) and r = (1, 0, 0) give (0, 0, -1).
        double cx = angular.y * dz - angular.z * dy;
        double cy = angular.z * dx - angular.x * dz;
        double cz = angular.x * dy - angular.y * dx;

        return new Vec3(linear.x + cx, linear.y + cy, linear.z + cz);
    }

    /**
     * Partner-portal WORLD-FRAME velocity (linear + ω × r) at the partner's position.
     * Zero unless the partner portal is itself attached and loaded.
     */
    public static Vec3 partnerPortalWorldVelocity(UUID portalId,
                                                   MinecraftServer server) {
        if (!ENABLED || server == null) return Vec3.ZERO;
        SableAttachment.Attachment ex =
            SableAttachment.attachedSnapshot().get(portalId);
        if (ex == null || ex.returnPortalId == null || ex.returnPortalDim == null) return Vec3.ZERO;
        // The partner must be attached itself. Otherwise it is not moving with a sub-level, and
        // its velocity is zero without needing an entity lookup.
        if (!SableAttachment.attachedSnapshot().containsKey(ex.returnPortalId)) {
            return Vec3.ZERO;
        }
        ServerLevel partnerLevel = server.getLevel(ex.returnPortalDim);
        if (partnerLevel == null) return Vec3.ZERO;
        Entity partnerE = partnerLevel.getEntity(ex.returnPortalId);
        if (!(partnerE instanceof Portal partner)) return Vec3.ZERO;
        // The partner's velocity is sampled at the partner's own position, not at the given
        // portal's position.
        return portalWorldVelocity(ex.returnPortalId, partner.position(), server);
    }

    /** Rotate a pocket-space vector into derived/world frame via the given DQuaternion. */
    public static Vec3 applyRotation(Vec3 pocketVec, DQuaternion rot) {
        if (pocketVec == null) return Vec3.ZERO;
        // A null rotation is treated as identity.
        if (rot == null) return pocketVec;
        try {
            return rot.rotate(pocketVec);
        } catch (Throwable t1) {
            try {
                // Manual quaternion rotation: v + 2 * (w * (q × v) + q × (q × v))
                double qw = rot.w, qx = rot.x, qy = rot.y, qz = rot.z;
                // q × v
                double cx = qy * pocketVec.z - qz * pocketVec.y;
                double cy = qz * pocketVec.x - qx * pocketVec.z;
                double cz = qx * pocketVec.y - qy * pocketVec.x;
                // q × (q × v). The formula only rotates correctly when the quaternion has unit
                // length.
                double ccx = qy * cz - qz * cy;
                double ccy = qz * cx - qx * cz;
                double ccz = qx * cy - qy * cx;
                return new Vec3(
                    pocketVec.x + 2 * (qw * cx + ccx),
                    pocketVec.y + 2 * (qw * cy + ccy),
                    pocketVec.z + 2 * (qw * cz + ccz));
            } catch (Throwable t2) {
                LOG.debug("[BRIDGE-VELTRANSFER] applyRotation failed: {} / {}",
                    t1.toString(), t2.toString());
                // If both rotation paths fail, the input comes back unrotated.
                return pocketVec;
            }
        }
    }

    /**
     * This is a linear scan over every level and every sub-level. Levels whose container throws or
     * is null are skipped, and the first matching ServerSubLevel is returned.
     */
    private static ServerSubLevel findSubLevel(MinecraftServer server, UUID subId) {
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container;
            try { container = SubLevelContainer.getContainer(level); }
            catch (Throwable t) { continue; }
            if (container == null) continue;
            for (SubLevel sl : container.getAllSubLevels()) {
                if (subId.equals(sl.getUniqueId()) && sl instanceof ServerSubLevel ssl) return ssl;
            }
        }
        return null;
    }
}

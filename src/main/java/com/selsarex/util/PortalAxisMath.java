package com.selsarex.util;

import net.minecraft.world.phys.Vec3;

/**
 * Pure vector helpers for portal axes: Gram-Schmidt orthonormalization of
 * axisW / axisH. axisW is anchored (direction kept), axisH is corrected to be
 * perpendicular to axisW.
 *
 * Stateless.
 */
public final class PortalAxisMath {

    private PortalAxisMath() {}

    /**
     * Gram-Schmidt orthonormalize axes.
     *
     * @param axisW anchor; normalized, direction kept. If axisW is null or
     *              (near) zero, both axes pass through untouched.
     * @param axisH component along axisW is removed and the rest normalized.
     *              If nothing remains (parallel to axisW), axisH is returned
     *              unchanged alongside the normalized axisW.
     * @return a new {@link Result} holding the orthonormalized axes.
     */
    public static Result orthonormalize(Vec3 axisW, Vec3 axisH) {
        // If either input is null, both come back unchanged.
        if (axisW == null || axisH == null) return new Result(axisW, axisH);
        double lenSq = axisW.lengthSqr();
        // A squared length below 1e-12 means a length below 1e-6.
        if (lenSq < 1e-12) return new Result(axisW, axisH);   // degenerate caller

        // Anchor axisW: unit-normalize, leave direction intact.
        Vec3 w = axisW.normalize();

        // Strip axisH's component along w, then unit-normalize what is left.
        double dot = axisH.dot(w);
        // For example, w = (1, 0, 0) and axisH = (1, 1, 0) give dot = 1 and perp = (0, 1, 0).
        Vec3 perp = axisH.subtract(w.scale(dot));
        if (perp.lengthSqr() < 1e-12) {
            // axisH was parallel to axisW; not enough information to recover
            // a perpendicular axisH, so it is passed through untouched.
            return new Result(w, axisH);
        }
        Vec3 h = perp.normalize();
        return new Result(w, h);
    }

    /** Holder for the orthonormalized axes. */
    public record Result(Vec3 axisW, Vec3 axisH) {
    }
}

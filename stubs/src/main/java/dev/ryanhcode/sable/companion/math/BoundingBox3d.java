// Stand-in for Sable (BoundingBox3d): an axis-aligned box, e.g. a sub-level's posed extent in world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;

public record BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
        implements BoundingBox3dc {

    /** The world-space box enclosing the eight corners of a local box moved through a pose. */
    public static BoundingBox3d transformed(BoundingBox3dc local, Pose3dc pose) {
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < 8; i++) {
            Vec3 c = pose.transformPosition(new Vec3(
                (i & 1) == 0 ? local.minX() : local.maxX(),
                (i & 2) == 0 ? local.minY() : local.maxY(),
                (i & 4) == 0 ? local.minZ() : local.maxZ()));
            double[] v = {c.x, c.y, c.z};
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], v[k]);
                hi[k] = Math.max(hi[k], v[k]);
            }
        }
        return new BoundingBox3d(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    @Override
    public String toString() {
        return String.format("[%.2f, %.2f, %.2f .. %.2f, %.2f, %.2f]", minX, minY, minZ, maxX, maxY, maxZ);
    }
}

// Stand-in for the portals mod (DQuaternion): an immutable double-precision rotation quaternion.
package qouteall.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

public final class DQuaternion {
    public final double x;
    public final double y;
    public final double z;
    public final double w;

    public DQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    /** this * other: rotating by the result rotates by other first, then by this. */
    public DQuaternion hamiltonProduct(DQuaternion o) {
        return new DQuaternion(
            w * o.x + x * o.w + y * o.z - z * o.y,
            w * o.y - x * o.z + y * o.w + z * o.x,
            w * o.z + x * o.y - y * o.x + z * o.w,
            w * o.w - x * o.x - y * o.y - z * o.z);
    }

    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }

    public Vec3 rotate(Vec3 v) {
        // v' = v + 2w (q x v) + 2 q x (q x v), for a unit quaternion
        double cx = y * v.z - z * v.y;
        double cy = z * v.x - x * v.z;
        double cz = x * v.y - y * v.x;
        double ccx = y * cz - z * cy;
        double ccy = z * cx - x * cz;
        double ccz = x * cy - y * cx;
        return new Vec3(v.x + 2 * (w * cx + ccx), v.y + 2 * (w * cy + ccy), v.z + 2 * (w * cz + ccz));
    }

    @Override
    public String toString() {
        return String.format("DQuaternion(%.4f, %.4f, %.4f, %.4f)", x, y, z, w);
    }
}

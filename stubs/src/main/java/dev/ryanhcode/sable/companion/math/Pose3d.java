// Stand-in for Sable (Pose3d): a mutable position + orientation mapping sub-level local space to world space.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Mutable pose that maps local to world by rotating with the quaternion and then adding the
 * position; the inverse subtracts first and then rotates back, and normals are only rotated. The
 * accessors return the live fields, so changing what they return changes the pose.
 */
public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();

    public Pose3d() {
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        return this;
    }

    /** Blend from a to b: positions linearly, orientations by slerp. */
    public Pose3d lerp(Pose3dc a, Pose3dc b, double t) {
        a.position().lerp(b.position(), t, position);
        a.orientation().slerp(b.orientation(), t, orientation);
        return this;
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vec3 transformPosition(Vec3 local) {
        Vector3d v = orientation.transform(new Vector3d(local.x, local.y, local.z)).add(position);
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformNormal(Vec3 local) {
        Vector3d v = orientation.transform(new Vector3d(local.x, local.y, local.z));
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformPositionInverse(Vec3 world) {
        Vector3d v = orientation.transformInverse(new Vector3d(world.x, world.y, world.z).sub(position));
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public Vec3 transformNormalInverse(Vec3 world) {
        Vector3d v = orientation.transformInverse(new Vector3d(world.x, world.y, world.z));
        return new Vec3(v.x, v.y, v.z);
    }

    @Override
    public String toString() {
        return String.format("pos (%.3f, %.3f, %.3f) rot (%.4f, %.4f, %.4f, %.4f)",
            position.x, position.y, position.z, orientation.x, orientation.y, orientation.z, orientation.w);
    }
}

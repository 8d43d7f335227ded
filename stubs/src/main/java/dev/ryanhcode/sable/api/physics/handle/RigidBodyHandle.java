// Stand-in for Sable (RigidBodyHandle): applies impulses to a server sub-level's velocities.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel body) {
        return new RigidBodyHandle(body);
    }

    public boolean isValid() {
        return !body.isRemoved();
    }

    /** Impulse (world frame) at a world point: dv = J / m, dw = (r x J) / I with r from the pose centre. */
    public void applyImpulseAtPoint(Vector3dc point, Vector3dc impulse) {
        body.latestLinearVelocity.fma(1.0 / body.mass(), impulse);
        Vector3d r = new Vector3d(point).sub(body.logicalPose().position());
        body.latestAngularVelocity.fma(1.0 / body.inertia(), r.cross(impulse));
    }
}

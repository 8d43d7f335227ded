// Stand-in for Sable (ServerSubLevel): a server sub-level with its plot, velocities and plain physics.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    /** World-frame velocity in blocks per tick. */
    public final Vector3d latestLinearVelocity = new Vector3d();
    /** World-frame angular velocity in radians per tick. */
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final ServerLevelPlot plot;
    private final Pose3d previousPose = new Pose3d();
    private UUID splitFrom;
    private boolean removed;

    public ServerSubLevel(UUID id, ServerLevelPlot plot, Pose3dc pose) {
        super(id);
        this.plot = plot;
        this.pose.set(pose);
        this.previousPose.set(pose);
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    @Override
    public BoundingBox3dc localBounds() {
        return plot.localBounds();
    }

    public Pose3dc previousPose() {
        return previousPose;
    }

    /** Mass for impulses: one unit per captured block. */
    public double mass() {
        return Math.max(1, plot.getBlocks().size());
    }

    /** Rotational inertia of a uniform box about its centre (one scalar; the box is treated as symmetric). */
    public double inertia() {
        BoundingBox3dc b = localBounds();
        double sx = b.maxX() - b.minX(), sy = b.maxY() - b.minY(), sz = b.maxZ() - b.minZ();
        return mass() * (sx * sx + sy * sy + sz * sz) / 18.0;
    }

    /** One plain physics step: move by the linear velocity, turn by the angular velocity. */
    public void physicsTick() {
        previousPose.set(pose);
        pose.position().add(latestLinearVelocity);
        double angle = latestAngularVelocity.length();
        if (angle > 1e-12) {
            Quaterniond step = new Quaterniond().fromAxisAngleRad(
                latestAngularVelocity.x / angle, latestAngularVelocity.y / angle, latestAngularVelocity.z / angle, angle);
            pose.orientation().premul(step).normalize();
        }
    }

    public void setSplitFrom(SubLevel parent, Pose3dc parentPose) {
        this.splitFrom = parent.getUniqueId();
    }

    public UUID getSplitFrom() {
        return splitFrom;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}

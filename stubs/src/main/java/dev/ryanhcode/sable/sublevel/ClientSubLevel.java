// Stand-in for Sable (ClientSubLevel): the client's copy of a sub-level, keeping its last two tick poses.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

public class ClientSubLevel extends SubLevel {
    private final Pose3d lastPose = new Pose3d();
    private BoundingBox3dc localBounds;

    public ClientSubLevel(UUID id, Pose3dc lastPose, Pose3dc pose, BoundingBox3dc localBounds) {
        super(id);
        this.pose.set(pose);
        this.lastPose.set(lastPose);
        this.localBounds = localBounds;
    }

    /** A new tick's pose arrived: the current one becomes the previous one. */
    public void receive(Pose3dc newPose, BoundingBox3dc newLocalBounds) {
        lastPose.set(pose);
        pose.set(newPose);
        localBounds = newLocalBounds;
    }

    /** The pose between the previous tick (0) and the latest tick (1). */
    public Pose3dc renderPose(float partialTick) {
        return new Pose3d().lerp(lastPose, pose, partialTick);
    }

    @Override
    public BoundingBox3dc localBounds() {
        return localBounds;
    }

    /** On the client the box is in the sub-level's own frame: its callers move it through the pose. */
    @Override
    public BoundingBox3dc boundingBox() {
        return localBounds;
    }
}

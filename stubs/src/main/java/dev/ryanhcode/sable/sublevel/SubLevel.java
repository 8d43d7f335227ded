// Stand-in for Sable (SubLevel): a moving piece of a level with an id, a pose and a box.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;

public abstract class SubLevel {
    private final UUID uniqueId;
    protected final Pose3d pose = new Pose3d();

    protected SubLevel(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The pose of the latest tick. */
    public Pose3d logicalPose() {
        return pose;
    }

    /** The sub-level's box in its own local frame. */
    public abstract BoundingBox3dc localBounds();

    /** The world-space box enclosing the posed local box. */
    public BoundingBox3dc boundingBox() {
        return BoundingBox3d.transformed(localBounds(), pose);
    }
}

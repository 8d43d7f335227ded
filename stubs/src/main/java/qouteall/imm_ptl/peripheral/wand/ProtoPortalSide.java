// Stand-in for the portals mod (ProtoPortalSide): one side of a portal being placed with the wand, corner by corner.
package qouteall.imm_ptl.peripheral.wand;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ProtoPortalSide {
    public final ResourceKey<Level> dimension;
    public Vec3 leftBottom;
    public Vec3 rightBottom;
    public Vec3 leftTop;

    public ProtoPortalSide(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    /** Fills the next missing corner: left-bottom, right-bottom, then left-top. */
    public void placeCursor(Vec3 cursor) {
        if (leftBottom == null) {
            leftBottom = cursor;
        } else if (rightBottom == null) {
            rightBottom = cursor;
        } else if (leftTop == null) {
            leftTop = cursor;
        }
    }

    public int placedCount() {
        return leftBottom == null ? 0 : rightBottom == null ? 1 : leftTop == null ? 2 : 3;
    }

    public boolean isComplete() {
        return leftTop != null;
    }

    public Vec3 axisW() {
        return rightBottom.subtract(leftBottom);
    }

    public Vec3 axisH() {
        return leftTop.subtract(leftBottom);
    }

    public Vec3 center() {
        return leftBottom.add(axisW().scale(0.5)).add(axisH().scale(0.5));
    }
}

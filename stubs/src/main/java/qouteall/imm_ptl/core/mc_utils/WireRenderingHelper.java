// Stand-in for the portals mod (WireRenderingHelper): puts one coloured line segment into a line buffer.
package qouteall.imm_ptl.core.mc_utils;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class WireRenderingHelper {
    private WireRenderingHelper() {
    }

    /** A line from a to b (world positions), drawn relative to the camera, with the line's direction as normal. */
    public static void putLine(VertexConsumer consumer, int color, Vec3 cameraPos, Matrix4f pose, Matrix3f normal,
                               Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a).normalize();
        Vector3f n = normal.transform(new Vector3f((float) d.x, (float) d.y, (float) d.z));
        for (Vec3 p : new Vec3[] {a, b}) {
            consumer.addVertex(pose, (float) (p.x - cameraPos.x), (float) (p.y - cameraPos.y), (float) (p.z - cameraPos.z))
                .setColor(color)
                .setNormal(n.x, n.y, n.z);
        }
    }
}

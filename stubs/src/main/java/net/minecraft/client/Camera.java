// Stand-in for Minecraft (Camera): the frame's eye position and facing, from the player's eye and look angles.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private final Vec3 position;
    private final Quaternionf rotation;

    public Camera(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.rotation = new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot),
                -(float) Math.toRadians(xRot), 0);
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }
}

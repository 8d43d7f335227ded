// Stand-in for Create (AbstractContraptionEntity): a moving, turning carrier of blocks; local = rotate(yaw) then add the anchor.
package com.simibubi.create.content.contraptions;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractContraptionEntity extends Entity {
    private Contraption contraption = new Contraption(Map.of());
    /** Turn about the vertical axis through the anchor, in degrees, now and one tick ago. */
    private float yaw;
    private float prevYaw;
    private Vec3 prevAnchor = Vec3.ZERO;
    /** Degrees added to the yaw each tick. */
    private float spin;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    public void setContraption(Contraption contraption) {
        this.contraption = contraption;
    }

    public void setSpin(float degreesPerTick) {
        this.spin = degreesPerTick;
    }

    public float getSpin() {
        return spin;
    }

    public float getYaw(float partialTick) {
        return prevYaw + (yaw - prevYaw) * partialTick;
    }

    /** The anchor is the entity's position. */
    public Vec3 getAnchorVec() {
        return position();
    }

    private Vec3 anchorAt(float partialTick) {
        return prevAnchor.add(position().subtract(prevAnchor).scale(partialTick));
    }

    /** Placing the anchor (not a tick's move) leaves nothing to interpolate from. */
    @Override
    public void setPos(Vec3 pos) {
        prevAnchor = pos;
        super.setPos(pos);
    }

    /** One tick: the anchor moves by the motion and the yaw turns by the spin. */
    @Override
    public void tick() {
        prevAnchor = position();
        prevYaw = yaw;
        super.setPos(position().add(getDeltaMovement()));
        yaw += spin;
    }

    /** Stalled: neither moving nor turning. */
    public boolean isStalled() {
        return getDeltaMovement().lengthSqr() < 1e-12 && Math.abs(spin) < 1e-9;
    }

    public Vec3 applyRotation(Vec3 localVec, float partialTick) {
        return rotateY(localVec, getYaw(partialTick));
    }

    public Vec3 reverseRotation(Vec3 worldVec, float partialTick) {
        return rotateY(worldVec, -getYaw(partialTick));
    }

    public Vec3 toGlobalVector(Vec3 localVec, float partialTick) {
        return anchorAt(partialTick).add(applyRotation(localVec, partialTick));
    }

    public Vec3 toLocalVector(Vec3 worldVec, float partialTick) {
        return reverseRotation(worldVec.subtract(anchorAt(partialTick)), partialTick);
    }

    private static Vec3 rotateY(Vec3 v, double degrees) {
        double r = Math.toRadians(degrees);
        double c = Math.cos(r), s = Math.sin(r);
        return new Vec3(v.x * c + v.z * s, v.y, -v.x * s + v.z * c);
    }

    /** The world box around the turned box of the blocks. */
    @Override
    public AABB getBoundingBox() {
        AABB b = contraption.localBounds();
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < 8; i++) {
            Vec3 c = toGlobalVector(new Vec3((i & 1) == 0 ? b.minX : b.maxX, (i & 2) == 0 ? b.minY : b.maxY,
                (i & 4) == 0 ? b.minZ : b.maxZ), 1.0f);
            double[] v = {c.x, c.y, c.z};
            for (int k = 0; k < 3; k++) {
                lo[k] = Math.min(lo[k], v[k]);
                hi[k] = Math.max(hi[k], v[k]);
            }
        }
        return new AABB(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
    }

    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof AbstractContraptionEntity c) {
            contraption = c.contraption;
            yaw = c.yaw;
            prevYaw = c.prevYaw;
            prevAnchor = c.prevAnchor;
            spin = c.spin;
        }
    }
}

// Stand-in for Minecraft (Entity): a positioned, moving thing in a level with a UUID, a box and a removal reason.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, CHANGED_DIMENSION }

    private final EntityType<?> type;
    private final int id = NEXT_ID.getAndIncrement();
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;
    private RemovalReason removalReason;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    /** One server tick: the entity drifts by its motion. */
    public void tick() {
        // Moves by the motion with no collision, drag or gravity; Minecraft's base Entity.tick
        // applies no motion itself and leaves movement to subclasses.
        setPos(position.add(deltaMovement));
    }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    /**
     * A literal of the id's path here, where Minecraft gives the custom name or else the type's
     * translated name.
     */
    public Component getName() { return Component.literal(type.toShortString()); }

    public Vec3 position() { return position; }
    public void setPos(double x, double y, double z) { setPos(new Vec3(x, y, z)); }
    public void setPos(Vec3 pos) { this.position = pos; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public float getEyeHeight() { return type.getEyeHeight(); }
    public Vec3 getEyePosition() { return position.add(0, getEyeHeight(), 0); }
    /**
     * The partial tick is ignored here; Minecraft interpolates between the previous and current
     * position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }

    /** Unit look vector from yaw (yRot) and pitch (xRot), in degrees. */
    public Vec3 getLookAngle() { return getViewVector(1.0f); }
    /**
     * The partial tick is ignored here, unlike Minecraft, which interpolates the rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        double cos = Math.cos(pitch);
        return new Vec3(-Math.sin(yaw) * cos, -Math.sin(pitch), Math.cos(yaw) * cos);
    }

    /** Turns the entity so its eyes look at the target point. */
    public void lookAt(Vec3 target) {
        Vec3 d = target.subtract(getEyePosition());
        double flat = Math.sqrt(d.x * d.x + d.z * d.z);
        if (flat < 1e-9 && Math.abs(d.y) < 1e-9) return;
        yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        xRot = (float) Math.toDegrees(-Math.atan2(d.y, flat));
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }

    /** Box of the entity type's width and height standing at the position. */
    public AABB getBoundingBox() {
        double hw = type.getWidth() / 2.0;
        return new AABB(position.x - hw, position.y, position.z - hw,
            position.x + hw, position.y + type.getHeight(), position.z + hw);
    }

    /**
     * Always false in this stub; Minecraft reports true while the entity rides a vehicle.
     */
    public boolean isPassenger() { return false; }
    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    public void discard() { remove(RemovalReason.DISCARDED); }

    /** Takes the entity out of its level and posts EntityLeaveLevelEvent with the reason set. */
    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) {
            level.removeEntityDirect(this);
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, level));
        }
    }

    protected void unsetRemoved() { removalReason = null; }

    /** Copies this entity's state from another (used for copies in another level). */
    public void restoreFrom(Entity other) {
        // Copies only these fields, where Minecraft copies all of the entity's saved data.
        this.uuid = other.uuid;
        this.position = other.position;
        this.deltaMovement = other.deltaMovement;
        this.yRot = other.yRot;
        this.xRot = other.xRot;
        this.shiftKeyDown = other.shiftKeyDown;
    }

    /** Moves to the transition's level: a copy with the same UUID joins there, this one leaves. */
    public Entity changeDimension(DimensionTransition t) {
        ServerLevel dest = t.newLevel();
        if (dest == level) {
            placeAt(t);
            t.postDimensionTransition().onTransition(this);
            return this;
        }
        Entity copy = type.create(dest);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.placeAt(t);
        remove(RemovalReason.CHANGED_DIMENSION);
        dest.addFreshEntity(copy);
        t.postDimensionTransition().onTransition(copy);
        return copy;
    }

    protected void placeAt(DimensionTransition t) {
        setPos(t.pos());
        setDeltaMovement(t.speed());
        yRot = t.yRot();
        xRot = t.xRot();
    }

    @Override
    public String toString() {
        return String.format("%s %s at %.2f %.2f %.2f in %s", type.toShortString(), uuid,
            position.x, position.y, position.z, level == null ? "?" : level.dimension().location());
    }
}

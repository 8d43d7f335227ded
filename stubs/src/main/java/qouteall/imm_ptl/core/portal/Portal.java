// Stand-in for the portals mod (Portal): a flat rectangular portal entity and the transform to its destination.
package qouteall.imm_ptl.core.portal;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import qouteall.imm_ptl.core.ClientWorldLoader;
import qouteall.q_misc_util.my_util.DQuaternion;

public class Portal extends Entity {
    public static final EntityType<Portal> ENTITY_TYPE =
        new EntityType<>(Portal::new, "immersive_portals:portal", 0.1f, 0.1f);

    private Vec3 axisW = new Vec3(1, 0, 0);
    private Vec3 axisH = new Vec3(0, 1, 0);
    private double width = 1;
    private double height = 1;
    private ResourceKey<Level> dimensionTo;
    private Vec3 destination = Vec3.ZERO;
    /** Rotation applied to things going through; null means none. */
    private DQuaternion rotation;

    public Portal(EntityType<?> type, Level level) {
        super(type, level);
        dimensionTo = level == null ? Level.OVERWORLD : level.dimension();
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public ResourceKey<Level> getDestDim() {
        return dimensionTo;
    }

    public Vec3 getDestPos() {
        return destination;
    }

    public DQuaternion getRotation() {
        return rotation;
    }

    public DQuaternion getRotationD() {
        return rotation;
    }

    public void setRotationTransformation(DQuaternion rotation) {
        this.rotation = rotation;
    }

    public void setRotationTransformationD(DQuaternion rotation) {
        setRotationTransformation(rotation);
    }

    /** Sets the rotation so that the destination side's orientation (rotation x own orientation) is the given one. */
    public void setOtherSideOrientation(DQuaternion otherSideOrientation) {
        setRotationTransformation(otherSideOrientation.hamiltonProduct(getOrientationRotation().getConjugated()));
    }

    /** The front side: axisW x axisH. */
    public Vec3 getNormal() {
        return axisW.cross(axisH).normalize();
    }

    private Vec3 transformLocalVec(Vec3 v) {
        return rotation == null ? v : rotation.rotate(v);
    }

    /** A point near this portal mapped to the same spot relative to the destination. */
    public Vec3 transformPoint(Vec3 pos) {
        return destination.add(transformLocalVec(pos.subtract(position())));
    }

    /** The velocity an entity keeps after going through: turned by the portal's rotation. */
    public Vec3 transformVelocityRelativeToPortal(Vec3 velocity, Entity entity, Vec3 entityPos) {
        return transformLocalVec(velocity);
    }

    /** The rotation taking the x, y, z axes to axisW, axisH and the normal. */
    public DQuaternion getOrientationRotation() {
        Vec3 w = axisW.normalize();
        Vec3 h = axisH.subtract(w.scale(axisH.dot(w))).normalize();
        Vec3 n = w.cross(h);
        double trace = w.x + h.y + n.z;
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            return new DQuaternion((h.z - n.y) / s, (n.x - w.z) / s, (w.y - h.x) / s, s / 4);
        } else if (w.x > h.y && w.x > n.z) {
            double s = Math.sqrt(1 + w.x - h.y - n.z) * 2;
            return new DQuaternion(s / 4, (h.x + w.y) / s, (n.x + w.z) / s, (h.z - n.y) / s);
        } else if (h.y > n.z) {
            double s = Math.sqrt(1 + h.y - w.x - n.z) * 2;
            return new DQuaternion((h.x + w.y) / s, s / 4, (n.y + h.z) / s, (n.x - w.z) / s);
        }
        double s = Math.sqrt(1 + n.z - w.x - h.y) * 2;
        return new DQuaternion((n.x + w.z) / s, (n.y + h.z) / s, s / 4, (w.y - h.x) / s);
    }

    public void setOriginPos(Vec3 origin) {
        setPos(origin);
    }

    public void setOrientation(Vec3 axisW, Vec3 axisH) {
        this.axisW = axisW.normalize();
        this.axisH = axisH.normalize();
    }

    public void setOrientationAndSize(Vec3 axisW, Vec3 axisH, double width, double height) {
        setOrientation(axisW, axisH);
        this.width = width;
        this.height = height;
    }

    public void setDestinationDimension(ResourceKey<Level> dim) {
        this.dimensionTo = dim;
    }

    public void setDestination(Vec3 destination) {
        this.destination = destination;
    }

    public Level getDestWorld() {
        Level level = level();
        if (level != null && level.getServer() != null) return level.getServer().getLevel(dimensionTo);
        return ClientWorldLoader.getWorld(dimensionTo);
    }

    /** Pushes this server portal's state to its client copy at once (the host also syncs every tick). */
    public void reloadAndSyncToClient() {
        if (level() == null || level().isClientSide()) return;
        Level client = ClientWorldLoader.getWorld(level().dimension());
        if (client != null && client.getEntity(getUUID()) instanceof Portal copy) copy.restoreFrom(this);
    }

    /** The thin box around the portal's rectangle. */
    @Override
    public AABB getBoundingBox() {
        Vec3 o = position();
        Vec3 dw = axisW.scale(width / 2);
        Vec3 dh = axisH.scale(height / 2);
        Vec3 half = new Vec3(Math.abs(dw.x) + Math.abs(dh.x), Math.abs(dw.y) + Math.abs(dh.y),
            Math.abs(dw.z) + Math.abs(dh.z));
        return new AABB(o.subtract(half), o.add(half)).inflate(0.1);
    }

    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof Portal p) {
            axisW = p.axisW;
            axisH = p.axisH;
            width = p.width;
            height = p.height;
            dimensionTo = p.dimensionTo;
            destination = p.destination;
            rotation = p.rotation;
        }
    }

    public Vec3 getAxisW() {
        return axisW;
    }

    public Vec3 getAxisH() {
        return axisH;
    }
}

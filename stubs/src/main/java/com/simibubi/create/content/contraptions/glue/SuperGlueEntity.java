// Stand-in for Create (SuperGlueEntity): glue covering a box of blocks (found by its class name).
package com.simibubi.create.content.contraptions.glue;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Glue entity whose bounding box is a settable box; setting it also centres the entity's position
 * on it.
 */
public class SuperGlueEntity extends Entity {
    public static final EntityType<SuperGlueEntity> ENTITY_TYPE =
        new EntityType<>(SuperGlueEntity::new, "create:super_glue", 1.0f, 1.0f);

    private AABB box = new AABB(0, 0, 0, 1, 1, 1);

    public SuperGlueEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setBox(AABB box) {
        this.box = box;
        setPos(box.getCenter());
    }

    @Override
    public AABB getBoundingBox() {
        return box;
    }

    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof SuperGlueEntity g) box = g.box;
    }
}

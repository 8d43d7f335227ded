// Stand-in for Create (OrientedContraptionEntity): the concrete contraption entity the host assembles.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class OrientedContraptionEntity extends AbstractContraptionEntity {
    public static final EntityType<OrientedContraptionEntity> ENTITY_TYPE =
        new EntityType<>(OrientedContraptionEntity::new, "create:contraption", 1.0f, 1.0f);

    public OrientedContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}

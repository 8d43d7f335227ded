// Stand-in for the portals mod (ServerTeleportationManager): moves an entity to a position in a (maybe other) level.
package qouteall.imm_ptl.core.teleportation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

public final class ServerTeleportationManager {
    private ServerTeleportationManager() {
    }

    /** Places the entity at destPos in destLevel; returns the entity now there (a new copy across dimensions). */
    public static Entity teleportEntityGeneral(Entity entity, Vec3 destPos, ServerLevel destLevel) {
        if (entity.level() == destLevel) {
            entity.setPos(destPos);
            return entity;
        }
        return entity.changeDimension(new DimensionTransition(destLevel, destPos, entity.getDeltaMovement(),
            entity.getYRot(), entity.getXRot(), DimensionTransition.DO_NOTHING));
    }
}

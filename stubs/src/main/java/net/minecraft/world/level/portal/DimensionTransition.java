// Stand-in for Minecraft (DimensionTransition): where and how an entity arrives in another level.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot,
                                  PostDimensionTransition postDimensionTransition) {
    public interface PostDimensionTransition {
        void onTransition(Entity entity);
    }

    public static final PostDimensionTransition DO_NOTHING = entity -> {};
}

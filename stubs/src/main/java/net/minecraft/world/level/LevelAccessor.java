// Stand-in for Minecraft (LevelAccessor): the common view of a level.
package net.minecraft.world.level;

public interface LevelAccessor {
    boolean isClientSide();
}

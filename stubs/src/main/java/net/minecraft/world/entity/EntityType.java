// Stand-in for Minecraft (EntityType): names a kind of entity, its size, and builds new ones.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Entity> PIG = new EntityType<>(Entity::new, "minecraft:pig", 0.9f, 0.9f);
    public static final EntityType<Entity> PLAYER = new EntityType<>((t, l) -> null, "minecraft:player", 0.6f, 1.8f);

    private final EntityFactory<T> factory;
    private final String id;
    private final float width;
    private final float height;

    public EntityType(EntityFactory<T> factory, String id, float width, float height) {
        this.factory = factory;
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public T create(Level level) { return factory.create(this, level); }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    /**
     * Eye height is 0.9 of the height here; Minecraft's default entity dimensions put the eyes at
     * 0.85 of the height.
     */
    public float getEyeHeight() { return height * 0.9f; }

    public String toShortString() { return id.substring(id.indexOf(':') + 1); }
    public String getDescriptionId() { return "entity." + id.replace(':', '.'); }

    @Override
    public String toString() { return id; }
}

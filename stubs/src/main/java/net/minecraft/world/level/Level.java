// Stand-in for Minecraft (Level): a dimension's entities (by UUID and box), blocks (by position) and unloaded chunks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<ChunkPos> unloadedChunks = new HashSet<>();

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return clientSide; }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() { return null; }

    /** Adds an entity to this level without posting any event. */
    public void addEntityDirect(Entity e) {
        e.setLevel(this);
        entities.put(e.getUUID(), e);
    }

    /** Takes an entity out of this level without posting any event. */
    public void removeEntityDirect(Entity e) {
        entities.remove(e.getUUID(), e);
    }

    public Entity getEntity(UUID id) { return id == null ? null : entities.get(id); }

    /** A copy of every entity, safe to iterate while entities come and go. */
    public List<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }

    /** Entities whose box intersects the given box, except the given one. */
    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && e.getBoundingBox().intersects(box)) out.add(e);
        }
        return out;
    }

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        BlockPos key = new BlockPos(pos.getX(), pos.getY(), pos.getZ());
        if (state.isAir()) return blocks.remove(key) != null;
        return !state.equals(blocks.put(key, state));
    }

    /** False while the chunk holding the position is unloaded. */
    public boolean hasChunkAt(BlockPos pos) { return !unloadedChunks.contains(new ChunkPos(pos)); }

    public void setChunkLoaded(ChunkPos chunk, boolean loaded) {
        if (loaded) unloadedChunks.remove(chunk); else unloadedChunks.add(chunk);
    }

    /** Every non-air block, keyed by position. */
    public Map<BlockPos, BlockState> getBlocks() { return Collections.unmodifiableMap(blocks); }
}

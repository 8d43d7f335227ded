// Stand-in for Minecraft (Blocks): the vanilla blocks the host can place, looked up by id.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();

    public static final Block AIR = register("air", false);
    public static final Block STONE = register("stone", true);
    public static final Block DIRT = register("dirt", true);
    public static final Block OAK_PLANKS = register("oak_planks", true);
    public static final Block GLASS = register("glass", true);
    public static final Block OBSIDIAN = register("obsidian", true);
    public static final Block SLIME_BLOCK = register("slime_block", true);
    public static final Block HONEY_BLOCK = register("honey_block", true);

    private Blocks() {}

    private static Block register(String path, boolean solid) {
        Block b = new Block("minecraft:" + path, solid);
        BY_ID.put(b.getId(), b);
        return b;
    }

    /** Looks a block up by "minecraft:path" or bare "path"; null if unknown. */
    public static Block byId(String id) {
        return BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
    }

    public static Iterable<String> ids() { return BY_ID.keySet(); }
}

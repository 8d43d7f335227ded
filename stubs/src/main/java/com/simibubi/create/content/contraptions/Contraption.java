// Stand-in for Create (Contraption): the blocks a contraption carries, keyed by contraption-local position.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class Contraption {
    /**
     * Values are plain BlockState here; Create's Contraption maps each position to a
     * StructureBlockInfo instead.
     */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public Contraption(Map<BlockPos, BlockState> blocks) {
        this.blocks.putAll(blocks);
    }

    public Map<BlockPos, BlockState> getBlocks() {
        return blocks;
    }

    /** The local box covering every block. */
    public AABB localBounds() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : blocks.keySet()) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX() + 1);
            maxY = Math.max(maxY, p.getY() + 1);
            maxZ = Math.max(maxZ, p.getZ() + 1);
        }
        return blocks.isEmpty() ? new AABB(0, 0, 0, 0, 0, 0) : new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}

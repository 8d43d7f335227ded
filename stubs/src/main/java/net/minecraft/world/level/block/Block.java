// Stand-in for Minecraft (Block): a block kind with its id, solidity and default state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String id;
    private final boolean solid;
    private final BlockState defaultState;

    public Block(String id, boolean solid) {
        this.id = id;
        this.solid = solid;
        this.defaultState = new BlockState(this);
    }

    public String getId() { return id; }
    public boolean isSolid() { return solid; }
    public BlockState defaultBlockState() { return defaultState; }

    @Override
    public String toString() { return id; }
}

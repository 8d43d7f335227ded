// Stand-in for Sable (ServerLevelPlot): a sub-level's captured blocks, kept in its own plot and saved to a tag.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevelPlot {
    public final ChunkPos plotPos;
    /** Blocks keyed by plot position, 0 <= pos < size on each axis. */
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private int sizeX = 1;
    private int sizeY = 1;
    private int sizeZ = 1;

    public ServerLevelPlot(ChunkPos plotPos) {
        this.plotPos = plotPos;
    }

    /** Sets the plot's extent and its blocks (non-air only). */
    public void fill(int sx, int sy, int sz, Map<BlockPos, BlockState> captured) {
        sizeX = sx;
        sizeY = sy;
        sizeZ = sz;
        blocks.clear();
        captured.forEach((p, s) -> {
            if (!s.isAir()) blocks.put(p, s);
        });
    }

    public Map<BlockPos, BlockState> getBlocks() {
        return blocks;
    }

    /** The plot's box in the sub-level's local frame, centred on the local origin. */
    public BoundingBox3d localBounds() {
        return new BoundingBox3d(-sizeX / 2.0, -sizeY / 2.0, -sizeZ / 2.0, sizeX / 2.0, sizeY / 2.0, sizeZ / 2.0);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("sx", sizeX);
        tag.putInt("sy", sizeY);
        tag.putInt("sz", sizeZ);
        CompoundTag list = new CompoundTag();
        blocks.forEach((p, s) -> list.putString(p.getX() + "," + p.getY() + "," + p.getZ(), s.getBlock().getId()));
        tag.put("blocks", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        Map<BlockPos, BlockState> read = new LinkedHashMap<>();
        CompoundTag list = tag.getCompound("blocks");
        for (String key : list.getAllKeys()) {
            String[] xyz = key.split(",");
            Block block = Blocks.byId(list.getString(key));
            if (block != null) {
                read.put(new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])),
                    block.defaultBlockState());
            }
        }
        fill(tag.getInt("sx"), tag.getInt("sy"), tag.getInt("sz"), read);
    }
}

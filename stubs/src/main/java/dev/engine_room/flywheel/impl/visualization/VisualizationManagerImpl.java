// Stand-in for Flywheel (VisualizationManagerImpl): the gate saying which levels Flywheel visualises, counting its calls.
package dev.engine_room.flywheel.impl.visualization;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.LevelAccessor;

public final class VisualizationManagerImpl {
    private static long calls;

    private VisualizationManagerImpl() {
    }

    /** Only the main client level is visualised. */
    public static boolean supportsVisualization(LevelAccessor level) {
        calls++;
        return level != null && level == Minecraft.getInstance().level;
    }

    public static long calls() {
        return calls;
    }
}

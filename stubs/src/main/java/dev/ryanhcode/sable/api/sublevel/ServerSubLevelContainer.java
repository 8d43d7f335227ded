// Stand-in for Sable (ServerSubLevelContainer): allocates, lists and removes a server level's sub-levels.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerSubLevelContainer extends SubLevelContainer {
    private static final Logger LOG = LoggerFactory.getLogger("sable");
    private final ServerLevel level;
    private final List<SubLevel> subLevels = new ArrayList<>();
    private int nextPlot;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = level;
    }

    /** A copy, safe to iterate while sub-levels come and go. */
    public List<SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels);
    }

    /** A new, empty sub-level at the pose, with a plot of its own. */
    public SubLevel allocateNewSubLevel(Pose3dc pose) {
        ServerLevelPlot plot = new ServerLevelPlot(new ChunkPos(nextPlot++, 0));
        ServerSubLevel sub = new ServerSubLevel(UUID.randomUUID(), plot, pose);
        subLevels.add(sub);
        return sub;
    }

    /** Removes the sub-level whose plot is at the given plot coordinates. */
    public void removeSubLevel(int plotX, int plotZ, SubLevelRemovalReason reason) {
        for (SubLevel s : subLevels) {
            ServerSubLevel sub = (ServerSubLevel) s;
            if (sub.getPlot().plotPos.x == plotX && sub.getPlot().plotPos.z == plotZ) {
                subLevels.remove(sub);
                sub.markRemoved();
                LOG.info("sub-level {} removed from {} ({})", sub.getUniqueId(), level.dimension().location(), reason);
                return;
            }
        }
    }
}

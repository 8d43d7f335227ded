// Stand-in for Sable (SubLevelContainer): the sub-levels of one level; a server level gets a server container, a client level a client one.
package dev.ryanhcode.sable.api.sublevel;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T extends SubLevelContainer> T getContainer(Level level) {
        if (level == null) return null;
        return (T) CONTAINERS.computeIfAbsent(level, l -> l instanceof ServerLevel sl
            ? new ServerSubLevelContainer(sl) : new ClientSubLevelContainer());
    }
}

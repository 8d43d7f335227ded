// Stand-in for Sable (ClientSubLevelContainer): the client level's sub-level copies, synced from the server each tick.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

public class ClientSubLevelContainer extends SubLevelContainer {
    private final Map<UUID, ClientSubLevel> subLevels = new LinkedHashMap<>();

    ClientSubLevelContainer() {
    }

    public List<ClientSubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    /** Mirrors the server's sub-levels: new ones appear, known ones get the new tick's pose, gone ones go. */
    public void sync(List<SubLevel> serverSubLevels) {
        Map<UUID, ClientSubLevel> next = new LinkedHashMap<>();
        for (SubLevel s : serverSubLevels) {
            ClientSubLevel c = subLevels.get(s.getUniqueId());
            if (c == null) {
                Pose3dc last = s instanceof ServerSubLevel ss ? ss.previousPose() : s.logicalPose();
                c = new ClientSubLevel(s.getUniqueId(), last, s.logicalPose(), s.localBounds());
            } else {
                c.receive(s.logicalPose(), s.localBounds());
            }
            next.put(s.getUniqueId(), c);
        }
        subLevels.clear();
        subLevels.putAll(next);
    }
}

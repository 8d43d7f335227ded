// Stand-in for the portals mod (ClientWorldLoader): the loaded client levels, one per dimension, made on first use.
package qouteall.imm_ptl.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ClientWorldLoader {
    private static final Map<ResourceKey<Level>, ClientLevel> WORLDS = new LinkedHashMap<>();

    private ClientWorldLoader() {
    }

    /** The client level of a dimension: the player's own level for its dimension, else one made over the server level. */
    public static synchronized ClientLevel getWorld(ResourceKey<Level> dimension) {
        ClientLevel main = Minecraft.getInstance().level;
        if (main != null && main.dimension().equals(dimension)) {
            WORLDS.put(dimension, main);
            return main;
        }
        ClientLevel world = WORLDS.get(dimension);
        if (world == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            ServerLevel serverLevel = server == null ? null : server.getLevel(dimension);
            if (serverLevel == null) return null;
            world = new ClientLevel(serverLevel);
            WORLDS.put(dimension, world);
        }
        return world;
    }

    /** Every loaded client level, the player's own first. */
    public static synchronized Collection<ClientLevel> getClientWorlds() {
        List<ClientLevel> out = new ArrayList<>();
        ClientLevel main = Minecraft.getInstance().level;
        if (main != null) out.add(main);
        for (ClientLevel w : WORLDS.values()) {
            if (main == null || !w.dimension().equals(main.dimension())) out.add(w);
        }
        return out;
    }
}

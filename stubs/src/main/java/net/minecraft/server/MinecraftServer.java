// Stand-in for Minecraft (MinecraftServer): the integrated server's three levels, players, commands and world folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private Commands commands = new Commands();

    /** A world at gameDir/saves/worldName with the overworld, the nether and the end. */
    public MinecraftServer(Path gameDir, String worldName) {
        this.worldDir = gameDir.resolve("saves").resolve(worldName).toAbsolutePath().normalize();
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir.resolve("data")));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1").resolve("data")));
        levels.put(Level.END, new ServerLevel(this, Level.END, worldDir.resolve("DIM1").resolve("data")));
    }

    public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public PlayerList getPlayerList() { return playerList; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }

    public Commands getCommands() { return commands; }

    /** Writes every level's dirty saved data to the world folder. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }

    /** Restart on the same world: saved data is read again from disk and commands are registered anew. */
    public void restart() {
        for (ServerLevel level : levels.values()) level.getDataStorage().clearCache();
        commands = new Commands();
    }
}

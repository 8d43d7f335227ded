// Stand-in for Minecraft (ServerLevel): a server dimension; adds entities with the join event and ticks them.
package net.minecraft.server.level;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** Posts EntityJoinLevelEvent; unless cancelled, the entity is added. */
    public boolean addFreshEntity(Entity e) {
        e.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this)).isCanceled()) return false;
        addEntityDirect(e);
        return true;
    }

    /** One tick of every entity that is still in the level. */
    public void tickEntities() {
        for (Entity e : getAllEntities()) {
            if (!e.isRemoved() && e.level() == this) e.tick();
        }
    }

    @Override
    public String toString() { return "ServerLevel[" + dimension().location() + "]"; }
}

// Stand-in for Minecraft (PlayerList): the players logged in to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return Collections.unmodifiableList(players); }

    /** Creates a player in the overworld at pos, adds it to the level and the list, posts PlayerLoggedInEvent. */
    public ServerPlayer placeNewPlayer(String name, Vec3 pos, int permissionLevel) {
        ServerPlayer player = new ServerPlayer(server.overworld(), name, permissionLevel);
        player.setPos(pos);
        server.overworld().addFreshEntity(player);
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }
}

// Stand-in for Minecraft (CommandSourceStack): who runs a command (the player or the server console) and where replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import examplehost.ConsoleOut;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private static final int CONSOLE_PERMISSION_LEVEL = 4;
    private final MinecraftServer server;
    private final ServerPlayer player;  // null for the console

    public CommandSourceStack(ServerPlayer player) {
        this.server = player.getServer();
        this.player = player;
    }

    /** The server console: no entity, full permissions. */
    public CommandSourceStack(MinecraftServer server) {
        this.server = server;
        this.player = null;
    }

    public boolean hasPermission(int level) {
        return player != null ? player.hasPermissions(level) : level <= CONSOLE_PERMISSION_LEVEL;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** Where relative coordinates ('~') start from: the player's position, or the origin for the console. */
    public Vec3 getPosition() {
        return player != null ? player.position() : Vec3.ZERO;
    }

    public String getTextName() {
        return player != null ? player.getName().getString() : "Server";
    }

    public void sendSystemMessage(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            ConsoleOut.line("[console] " + message.getString());
        }
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    /** The game shows failures in red; here they carry a "[red] " prefix. */
    public void sendFailure(Component message) {
        sendSystemMessage(Component.literal("[red] ").append(message).withStyle(ChatFormatting.RED));
    }
}

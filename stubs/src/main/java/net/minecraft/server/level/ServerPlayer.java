// Stand-in for Minecraft (ServerPlayer): the server's player; its messages go to the host console.
package net.minecraft.server.level;

import examplehost.ConsoleOut;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.DimensionTransition;

public class ServerPlayer extends Player {
    private final int permissionLevel;

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        super(EntityType.PLAYER, level, name);
        this.permissionLevel = permissionLevel;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void sendSystemMessage(Component message) { ConsoleOut.chat(message); }

    /** The source for commands this player types. */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    /** A player is not copied: the same object moves to the other level. */
    @Override
    public Entity changeDimension(DimensionTransition t) {
        placeAt(t);
        if (t.newLevel() != level()) {
            remove(RemovalReason.CHANGED_DIMENSION);
            unsetRemoved();
            t.newLevel().addFreshEntity(this);
        }
        t.postDimensionTransition().onTransition(this);
        return this;
    }
}

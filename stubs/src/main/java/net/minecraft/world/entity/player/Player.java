// Stand-in for Minecraft (Player): an entity with a name, two hands and messages shown to the person.
package net.minecraft.world.entity.player;

import examplehost.ConsoleOut;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final String name;
    private ItemStack mainHand = ItemStack.EMPTY;
    private ItemStack offHand = ItemStack.EMPTY;

    protected Player(EntityType<?> type, Level level, String name) {
        super(type, level);
        this.name = name;
    }

    @Override
    public Component getName() { return Component.literal(name); }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) mainHand = stack;
        else offHand = stack;
    }

    public ItemStack getMainHandItem() { return mainHand.isEmpty() ? ItemStack.EMPTY : mainHand; }
    public ItemStack getOffhandItem() { return offHand.isEmpty() ? ItemStack.EMPTY : offHand; }

    /** Arm swing animation: nothing to show in a text host. */
    public void swing(InteractionHand hand) {}

    /** overlay = action bar, otherwise chat. */
    public void displayClientMessage(Component message, boolean overlay) {
        if (overlay) ConsoleOut.actionBar(message);
        else ConsoleOut.chat(message);
    }

    @Override
    public void restoreFrom(Entity other) {
        super.restoreFrom(other);
        if (other instanceof Player p) {
            mainHand = p.mainHand;
            offHand = p.offHand;
        }
    }
}

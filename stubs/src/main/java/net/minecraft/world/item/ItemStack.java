// Stand-in for Minecraft (ItemStack): an item with a count and damage; breaks when damage reaches the maximum.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int damage;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() { return item == null || count <= 0; }
    public Item getItem() { return item; }
    public boolean is(Item other) { return !isEmpty() && item == other; }

    private int getMaxDamage() { return item == null ? 0 : item.getMaxDamage(); }
    private boolean isDamageableItem() { return getMaxDamage() > 0; }

    /** Adds damage; at the maximum the stack breaks (one item is used up). */
    public void hurtAndBreak(int amount, Player entity, EquipmentSlot slot) {
        if (!isDamageableItem() || isEmpty() || amount <= 0) return;
        damage += amount;
        if (damage >= getMaxDamage()) {
            count--;
            damage = 0;
        }
    }

    @Override
    public String toString() {
        if (isEmpty()) return "empty";
        return count + " " + item + (isDamageableItem() ? " (durability " + (getMaxDamage() - damage) + "/" + getMaxDamage() + ")" : "");
    }
}

// Stand-in for Minecraft (Item): an item kind with stack size and durability, and the "ns:path" item registry.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

public class Item {
    private static final Map<String, Item> REGISTRY = new LinkedHashMap<>();

    /** Registers an item under "namespace:path"; a second item with the same id is refused. */
    public static Item register(String id, Item item) {
        if (REGISTRY.putIfAbsent(id, item) != null) {
            throw new IllegalStateException("duplicate item id " + id);
        }
        item.registryId = id;
        return item;
    }

    public static Item byId(String id) { return REGISTRY.get(id); }

    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }

    public static class Properties {
        private int maxDamage;

        /** The host has no inventory, so stack sizes play no part: accepted, not kept. */
        public Properties stacksTo(int size) {
            return this;
        }

        public Properties durability(int damage) {
            maxDamage = damage;
            return this;
        }

        /** Data components here are looks only (e.g. the enchantment glint): accepted, not kept. */
        public <T> Properties component(DataComponentType<T> type, T value) {
            return this;
        }
    }

    private final int maxDamage;
    private String registryId;

    public Item(Properties properties) {
        this.maxDamage = properties.maxDamage;
    }

    public int getMaxDamage() { return maxDamage; }

    /** Extra tooltip lines under the name; none by default. */
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {}

    @Override
    public String toString() { return registryId == null ? "unregistered item" : registryId; }
}

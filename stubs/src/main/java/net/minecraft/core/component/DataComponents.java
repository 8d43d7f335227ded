// Stand-in for Minecraft (DataComponents): the item component keys the callers use.
package net.minecraft.core.component;

public final class DataComponents {
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE =
            new DataComponentType<>("minecraft:enchantment_glint_override");

    private DataComponents() {
    }
}

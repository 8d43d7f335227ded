package com.selsarex;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A wand item. Its tooltip lines come from the consumer it is built with; every wand action
 * lives in the event handlers.
 */
public class WandItem extends Item {

    private final Consumer<List<Component>> tooltip;

    public WandItem(Item.Properties props, Consumer<List<Component>> tooltip) {
        super(props);
        this.tooltip = tooltip;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        tooltip.accept(lines);
    }
}

// Stand-in for the portals mod (PortalWandItem): the item immersive_portals:portal_wand that drives the wand.
package qouteall.imm_ptl.peripheral.wand;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A wand item, one per stack, registered at most once, with fixed English tooltip lines and no use
 * override.
 */
public class PortalWandItem extends Item {
    public static final String ID = "immersive_portals:portal_wand";
    public static PortalWandItem instance;

    public PortalWandItem(Properties properties) {
        super(properties);
    }

    public static void register() {
        if (instance == null) instance = (PortalWandItem) Item.register(ID, new PortalWandItem(new Properties().stacksTo(1)));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("Use: place a corner (left-bottom, right-bottom, left-top) of this side, then the other side"));
        tooltip.add(Component.literal("Attack: clear"));
    }
}

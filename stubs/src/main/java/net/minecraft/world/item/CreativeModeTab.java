// Stand-in for Minecraft (CreativeModeTab): names a creative inventory tab (its contents come from events).
package net.minecraft.world.item;

public class CreativeModeTab {
}

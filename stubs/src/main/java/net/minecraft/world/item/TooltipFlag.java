// Stand-in for Minecraft (TooltipFlag): whether advanced tooltips are shown (never, in the host).
package net.minecraft.world.item;

public enum TooltipFlag { NORMAL }

// Stand-in for Minecraft (InteractionHand): which hand a player uses.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }

// Stand-in for Minecraft (InteractionResult): the outcome of a click.
package net.minecraft.world;

public enum InteractionResult { SUCCESS, PASS }

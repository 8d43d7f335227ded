// Stand-in for Minecraft (RegistryFriendlyByteBuf): the play-phase packet buffer (no registry data needed here).
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}

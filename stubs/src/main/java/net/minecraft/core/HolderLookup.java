// Stand-in for Minecraft (HolderLookup): the registry access handed to saved-data load/save; carries nothing here.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}

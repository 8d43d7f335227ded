// Stand-in for Minecraft (StreamDecoder): reads a value back from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buf);
}

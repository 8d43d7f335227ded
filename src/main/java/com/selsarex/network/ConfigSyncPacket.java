/*
 * Carries the server's config entries as string key/value pairs from server to client, encoded as
 * a VarInt count followed by alternating key and value strings and decoded in the same order.
 */
package com.selsarex.network;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C: full snapshot of the server's bridge config entries (key to value).
 */
public record ConfigSyncPacket(Map<String, String> entries) implements CustomPacketPayload {

    public static final Type<ConfigSyncPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("selsarex", "config_sync")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ConfigSyncPacket> STREAM_CODEC =
        StreamCodec.of(ConfigSyncPacket::write, ConfigSyncPacket::read);

    private static void write(RegistryFriendlyByteBuf buf, ConfigSyncPacket p) {
        // The count goes first so the reader knows how many pairs follow; null values are written
        // as "", so the client receives empty strings for them.
        buf.writeVarInt(p.entries.size());
        for (var e : p.entries.entrySet()) {
            buf.writeUtf(e.getKey());
            buf.writeUtf(e.getValue() != null ? e.getValue() : "");
        }
    }

    private static ConfigSyncPacket read(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // LinkedHashMap keeps the pairs in wire order, which is the order the writer iterated the
        // source map.
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            // Reads take the same default string limit the writer uses, so whatever the server
            // wrote decodes.
            String k = buf.readUtf();
            String v = buf.readUtf();
            m.put(k, v);
        }
        return new ConfigSyncPacket(m);
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

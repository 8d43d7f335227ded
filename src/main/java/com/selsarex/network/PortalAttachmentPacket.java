package com.selsarex.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Attach / detach notification for a portal that follows a sub-level. Carries the
 * sub-level-local portal pose plus the pair label and the optional return portal id.
 */
public record PortalAttachmentPacket(
        byte action,
        UUID portalUuid,
        UUID subUuid,
        double localPosX, double localPosY, double localPosZ,
        double localAxisWX, double localAxisWY, double localAxisWZ,
        double localAxisHX, double localAxisHY, double localAxisHZ,
        // Pair label; pairSuffix > 0 means the label is set.
        String pairName,
        int pairSuffix,
        // Encoded as ZERO_UUID when null.
        UUID returnPortalId) implements CustomPacketPayload {

    /**
     * Action byte values. The client compares the action against these, and any other value is
     * ignored when the packet arrives.
     */
    public static final byte ACTION_ATTACH = 0;
    public static final byte ACTION_DETACH = 1;

    /** All-zero UUID used as the wire-format sentinel for {@code returnPortalId == null}. */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);

    public static final Type<PortalAttachmentPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("selsarex", "portal_attachment"));

    /**
     * Read order must mirror write order field for field: byte, two UUIDs, nine doubles, string,
     * varint, UUID. Changing one side only shifts every later read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PortalAttachmentPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeByte(p.action);
                        buf.writeUUID(p.portalUuid);
                        buf.writeUUID(p.subUuid);
                        buf.writeDouble(p.localPosX);
                        buf.writeDouble(p.localPosY);
                        buf.writeDouble(p.localPosZ);
                        buf.writeDouble(p.localAxisWX);
                        buf.writeDouble(p.localAxisWY);
                        buf.writeDouble(p.localAxisWZ);
                        buf.writeDouble(p.localAxisHX);
                        buf.writeDouble(p.localAxisHY);
                        buf.writeDouble(p.localAxisHZ);
                        // Write and read both cap pairName at 64; keep the two limits equal. A
                        // null name goes out as "" and comes back as "", not null.
                        buf.writeUtf(p.pairName != null ? p.pairName : "", 64);
                        buf.writeVarInt(p.pairSuffix);
                        // ZERO_UUID stands in for null.
                        buf.writeUUID(p.returnPortalId != null ? p.returnPortalId : ZERO_UUID);
                    },
                    buf -> new PortalAttachmentPacket(
                            buf.readByte(),
                            buf.readUUID(),
                            buf.readUUID(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readDouble(),
                            buf.readUtf(64),
                            buf.readVarInt(),
                            buf.readUUID())
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Each accessor builds a new Vec3 from the flat fields. The record stores doubles so the codec
     * can write them directly.
     */
    public Vec3 localPos() {
        return new Vec3(localPosX, localPosY, localPosZ);
    }

    public Vec3 localAxisW() {
        return new Vec3(localAxisWX, localAxisWY, localAxisWZ);
    }

    public Vec3 localAxisH() {
        return new Vec3(localAxisHX, localAxisHY, localAxisHZ);
    }

    /** Returns {@link #returnPortalId} mapped back to null when it is the
     *  ZERO_UUID sentinel used for null encoding. */
    public UUID returnPortalIdOrNull() {
        // This also yields null for DETACH packets, whose return id is all-zero.
        return ZERO_UUID.equals(returnPortalId) ? null : returnPortalId;
    }

    /** Builder for ATTACH. A null {@code pairName} is sent as "" and a null
     *  {@code returnPortalId} as ZERO_UUID. */
    public static PortalAttachmentPacket attach(
            UUID portalUuid,
            UUID contraptionUuid,
            Vec3 localPos,
            Vec3 localAxisW,
            Vec3 localAxisH,
            String pairName,
            int pairSuffix,
            UUID returnPortalId) {
        // contraptionUuid fills subUuid. A pairSuffix of 0 or less means the client treats the
        // label as unset.
        return new PortalAttachmentPacket(
                ACTION_ATTACH,
                portalUuid,
                contraptionUuid,
                localPos.x, localPos.y, localPos.z,
                localAxisW.x, localAxisW.y, localAxisW.z,
                localAxisH.x, localAxisH.y, localAxisH.z,
                pairName != null ? pairName : "",
                pairSuffix,
                returnPortalId != null ? returnPortalId : ZERO_UUID);
    }

    /** Builder for DETACH. Only the portal UUID is meaningful; all other fields are zeroed. */
    public static PortalAttachmentPacket detach(UUID portalUuid) {
        // The zeroed fields keep the wire layout fixed. A receiver must ignore them, and
        // returnPortalIdOrNull() returns null here.
        return new PortalAttachmentPacket(
                ACTION_DETACH,
                portalUuid,
                ZERO_UUID,
                0, 0, 0,
                0, 0, 0,
                0, 0, 0,
                "",
                0,
                ZERO_UUID);
    }
}

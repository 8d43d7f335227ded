/*
 * Encodes a portal's attach or detach against a contraption as one fixed-size frame: an action
 * byte, two UUIDs and nine doubles, which read decodes field by field in the same order. That
 * makes 1 + 2×16 + 9×8 = 105 bytes per frame whatever the action. The attach and detach factories
 * build the two kinds, and the Vec3 accessors rebuild vectors from the flattened fields on the
 * receiving side.
 */
package com.selsarex.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * S2C: notify clients that a portal has been attached to / detached from a
 * Create contraption. Carries the portal's contraption-local position and
 * width/height axes; a DETACH frame carries a zero contraption id and zeroed
 * vectors.
 *
 * <p>Sent only when {@link BridgeNetworking#fluidTracking()} is on.
 */
public record ContraptionAttachmentPacket(
    byte action,
    UUID portalUuid,
    UUID contraptionUuid,
    double localPosX, double localPosY, double localPosZ,
    double localAxisWX, double localAxisWY, double localAxisWZ,
    double localAxisHX, double localAxisHY, double localAxisHZ
) implements CustomPacketPayload {

    /**
     * The reader does not check the action byte, so any value decodes and interpreting it is left
     * to the receiver.
     */
    public static final byte ACTION_ATTACH = 0;
    public static final byte ACTION_DETACH = 1;

    /**
     * Payloads are matched by this identifier, so it must be the same on sender and receiver.
     */
    public static final Type<ContraptionAttachmentPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("selsarex", "contraption_attachment")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ContraptionAttachmentPacket> STREAM_CODEC =
        StreamCodec.of(ContraptionAttachmentPacket::write, ContraptionAttachmentPacket::read);

    private static void write(RegistryFriendlyByteBuf buf, ContraptionAttachmentPacket p) {
        // The write order must match read exactly; since most fields are doubles, a swapped pair
        // still decodes but yields wrong values.
        buf.writeByte(p.action);
        buf.writeUUID(p.portalUuid);
        buf.writeUUID(p.contraptionUuid);
        buf.writeDouble(p.localPosX);
        buf.writeDouble(p.localPosY);
        buf.writeDouble(p.localPosZ);
        buf.writeDouble(p.localAxisWX);
        buf.writeDouble(p.localAxisWY);
        buf.writeDouble(p.localAxisWZ);
        buf.writeDouble(p.localAxisHX);
        buf.writeDouble(p.localAxisHY);
        buf.writeDouble(p.localAxisHZ);
    }

    private static ContraptionAttachmentPacket read(RegistryFriendlyByteBuf buf) {
        // Every field is read regardless of action, so detach frames must also carry the full set
        // of zeros.
        byte action = buf.readByte();
        UUID uuid = buf.readUUID();
        UUID ctrUuid = buf.readUUID();
        double px = buf.readDouble();
        double py = buf.readDouble();
        double pz = buf.readDouble();
        double awx = buf.readDouble();
        double awy = buf.readDouble();
        double awz = buf.readDouble();
        double ahx = buf.readDouble();
        double ahy = buf.readDouble();
        double ahz = buf.readDouble();
        return new ContraptionAttachmentPacket(
            action, uuid, ctrUuid,
            px, py, pz, awx, awy, awz, ahx, ahy, ahz
        );
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** Convenience accessors that build {@link Vec3}s from the component fields. */
    public Vec3 localPos()   { return new Vec3(localPosX, localPosY, localPosZ); }
    public Vec3 localAxisW() { return new Vec3(localAxisWX, localAxisWY, localAxisWZ); }
    public Vec3 localAxisH() { return new Vec3(localAxisHX, localAxisHY, localAxisHZ); }

    /** Factory for an ATTACH frame. */
    public static ContraptionAttachmentPacket attach(
        UUID portalUuid, UUID contraptionUuid,
        Vec3 localPos, Vec3 localAxisW, Vec3 localAxisH
    ) {
        // The vectors are copied component by component as given, with no normalization; a null
        // vector throws here.
        return new ContraptionAttachmentPacket(
            ACTION_ATTACH,
            portalUuid, contraptionUuid,
            localPos.x, localPos.y, localPos.z,
            localAxisW.x, localAxisW.y, localAxisW.z,
            localAxisH.x, localAxisH.y, localAxisH.z
        );
    }

    /** Factory for a DETACH frame. */
    public static ContraptionAttachmentPacket detach(UUID portalUuid) {
        // Zero vectors and a placeholder contraption id fill the fields a detach does not use, so
        // both kinds share one codec.
        return new ContraptionAttachmentPacket(
            ACTION_DETACH,
            portalUuid, ZERO_UUID,
            0, 0, 0, 0, 0, 0, 0, 0, 0
        );
    }

    /**
     * Assigned during class initialization, so it is set before detach can run even though it is
     * declared after that method.
     */
    private static final UUID ZERO_UUID = new UUID(0L, 0L);
}

/*
 * Encodes each packet into a fresh RegistryFriendlyByteBuf with its own STREAM_CODEC and decodes
 * it back. roundTrip also requires the decode to read every written byte, so a field written but
 * not read fails even when the decoded packet compares equal.
 */
package com.selsarex.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The three packets through their own codecs. */
class PacketRoundTripTest {

    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T packet) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, packet);
        T back = codec.decode(buf);
        // Leftover bytes mean decode reads fewer fields than encode writes.
        assertEquals(0, buf.readableBytes(), "every written byte is read");
        return back;
    }

    /**
     * Shared ids and a pose with non-integer and negative parts, so a lost fraction or sign would
     * show.
     */
    private static final UUID PORTAL = UUID.randomUUID(), CARRIER = UUID.randomUUID();
    private static final Vec3 POS = new Vec3(1.5, -2.25, 3), W = new Vec3(0, 0, -1), H = new Vec3(0, 1, 0);

    @Test
    void portalAttachmentsKeepTheirPoseNameAndPartnerAndNullsComeBackAsSentinels() {
        UUID partner = UUID.randomUUID();
        // Packet equality covers the name, suffix and partner as well as the pose.
        PortalAttachmentPacket attach = PortalAttachmentPacket.attach(PORTAL, CARRIER, POS, W, H, "Rich", 2, partner);
        PortalAttachmentPacket back = roundTrip(PortalAttachmentPacket.STREAM_CODEC, attach);
        assertEquals(attach, back);
        assertEquals(POS, back.localPos());
        assertEquals(partner, back.returnPortalIdOrNull());
        // A null name comes back as "" and a null partner as null through returnPortalIdOrNull, so
        // both travel as sentinel values.
        PortalAttachmentPacket unnamed = roundTrip(PortalAttachmentPacket.STREAM_CODEC,
            PortalAttachmentPacket.attach(PORTAL, CARRIER, POS, W, H, null, 0, null));
        assertEquals("", unnamed.pairName());
        assertNull(unnamed.returnPortalIdOrNull());
        // detach takes only the portal id, and the action field marks it as a detach.
        PortalAttachmentPacket detach = roundTrip(PortalAttachmentPacket.STREAM_CODEC, PortalAttachmentPacket.detach(PORTAL));
        assertEquals(PortalAttachmentPacket.ACTION_DETACH, detach.action());
        assertEquals(PORTAL, detach.portalUuid());
    }

    @Test
    void contraptionAttachmentsKeepTheirPose() {
        ContraptionAttachmentPacket attach = ContraptionAttachmentPacket.attach(PORTAL, CARRIER, POS, W, H);
        assertEquals(attach, roundTrip(ContraptionAttachmentPacket.STREAM_CODEC, attach));
        ContraptionAttachmentPacket detach = roundTrip(ContraptionAttachmentPacket.STREAM_CODEC,
            ContraptionAttachmentPacket.detach(PORTAL));
        assertEquals(ContraptionAttachmentPacket.ACTION_DETACH, detach.action());
        // A contraption detach carries zero axes.
        assertEquals(Vec3.ZERO, detach.localAxisW());
    }

    @Test
    void configSnapshotsKeepTheirOrderAndLongKeysAndValues() {
        // Whatever the server writes decodes: keys over 64 and values over 256 characters too.
        Map<String, String> entries = new LinkedHashMap<>();
        // A 65-character key and a 300-character value.
        entries.put("z".repeat(65), "v".repeat(300));
        entries.put("fluid_tracking", "true");
        // A null value decodes as "".
        entries.put("a", null);
        Map<String, String> back = roundTrip(ConfigSyncPacket.STREAM_CODEC, new ConfigSyncPacket(entries)).entries();
        // Copying keySet into a list compares the order too, so the decoded map must keep the
        // insertion order.
        assertEquals(java.util.List.of("z".repeat(65), "fluid_tracking", "a"), java.util.List.copyOf(back.keySet()));
        assertEquals("v".repeat(300), back.get("z".repeat(65)));
        assertEquals("", back.get("a"));
    }
}

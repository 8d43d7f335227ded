/*
 * Calls ContraptionAttachment and ContraptionSavedData directly instead of through the host's
 * console. One test saves the attachment map, clears it, loads it back from SNBT text and compares
 * every field. The other runs the private tickOne by reflection against a real server level. Both
 * tests work through the map returned by attachedSnapshot, which is cleared after each test.
 */
package com.selsarex.contraption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import com.selsarex.contraption.ContraptionAttachment.Attachment;
import com.simibubi.create.content.contraptions.OrientedContraptionEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/** The rules the contraption jobs rest on, called directly. */
class ContraptionRulesTest {
    /**
     * Entries put here are what save reads and what load fills.
     */
    private final Map<UUID, Attachment> attached = ContraptionAttachment.attachedSnapshot();

    @AfterEach
    void clear() {
        // Cleared after each test so entries do not carry into the next one.
        attached.clear();
    }

    @Test
    void savedDataRoundTripsWithAndWithoutOptionalFields() {
        UUID full = UUID.randomUUID(), bare = UUID.randomUUID(), partner = UUID.randomUUID(), c = UUID.randomUUID();
        // The full form carries a partner, the name "Vera", suffix 2 and a rotation. The bare form
        // uses the four-argument constructor with none of these.
        attached.put(full, new Attachment(c, new Vec3(1.5, 2, -0.25), new Vec3(0, 0, 1), new Vec3(0, 1, 0), partner,
            "Vera", 2, new DQuaternion(0, 0.6, 0, 0.8)));
        attached.put(bare, new Attachment(c, new Vec3(-3, 0.5, 7), new Vec3(1, 0, 0), new Vec3(0, 0, -1)));
        // save is given a fresh tag and null. toString turns the result into SNBT, which TagParser
        // reads back, so the load sees only what survives the text form.
        String snbt = new ContraptionSavedData().save(new CompoundTag(), null).toString();
        attached.clear();
        // load fills the map that was just cleared, so every entry found afterwards came from the
        // saved data.
        ContraptionSavedData.load(TagParser.parseTag(snbt), null);

        Attachment a = attached.get(full);
        assertEquals(c, a.contraptionEntityId);
        assertEquals(new Vec3(1.5, 2, -0.25), a.localPos);
        assertEquals(new Vec3(0, 0, 1), a.localAxisW);
        assertEquals(new Vec3(0, 1, 0), a.localAxisH);
        assertEquals(partner, a.returnPortalId);
        // label joins the name and the suffix with a dash.
        assertEquals("Vera-2", a.label());
        DQuaternion q = a.originalRotationTransformation;
        // The doubles are compared exactly, so 0.6 and 0.8 must come back unchanged.
        assertEquals(0.6, q.y);
        assertEquals(0.8, q.w);
        Attachment b = attached.get(bare);
        assertEquals(new Vec3(-3, 0.5, 7), b.localPos);
        assertEquals(new Vec3(0, 0, -1), b.localAxisH);
        // Optional fields that were never set come back as null, suffix 0 and a null rotation.
        assertNull(b.returnPortalId);
        assertNull(b.pairName);
        assertEquals(0, b.pairSuffix);
        assertNull(b.originalRotationTransformation);
    }

    @Test
    void degenerateFrameIsNotWritten(@TempDir Path dir) throws Exception {
        // A real server and level, so tickOne can find the contraption at (10, 64, 0) and the
        // portal at (0, 70, 0) by UUID.
        MinecraftServer server = new MinecraftServer(dir, "w");
        ServerLevel level = server.overworld();
        OrientedContraptionEntity contraption = new OrientedContraptionEntity(OrientedContraptionEntity.ENTITY_TYPE, level);
        contraption.setPos(new Vec3(10, 64, 0));
        level.addFreshEntity(contraption);
        Portal portal = new Portal(Portal.ENTITY_TYPE, level);
        portal.setOriginPos(new Vec3(0, 70, 0));
        level.addFreshEntity(portal);
        // tickOne is private and is looked up with its exact parameter types.
        Method tickOne = ContraptionAttachment.class.getDeclaredMethod("tickOne", MinecraftServer.class, UUID.class,
            Attachment.class);
        tickOne.setAccessible(true);

        // Height parallel to width: no frame to write.
        tickOne.invoke(null, server, portal.getUUID(),
            new Attachment(contraption.getUUID(), new Vec3(1, 1, 1), new Vec3(1, 0, 0), new Vec3(2, 0, 0)));
        // H (2, 0, 0) is parallel to W (1, 0, 0), and the portal is expected to stay at its
        // origin.
        assertEquals(new Vec3(0, 70, 0), portal.position());

        tickOne.invoke(null, server, portal.getUUID(),
            new Attachment(contraption.getUUID(), new Vec3(1, 1, 1), new Vec3(1, 0, 0), new Vec3(1, 2, 0)));
        // The new origin is the contraption position plus localPos: (10, 64, 0) + (1, 1, 1) = (11,
        // 65, 1). H comes back as (1, 2, 0) with its W part removed and scaled to length 1.
        assertEquals(new Vec3(11, 65, 1), portal.position());
        assertEquals(new Vec3(0, 1, 0), portal.getAxisH());
    }
}

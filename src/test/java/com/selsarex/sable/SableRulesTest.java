/*
 * Calls the attach, save and velocity helpers directly, without the console host, on a real server
 * level with sub-levels allocated through Sable's container. The glue test changes one block at a
 * time around a portal and checks isGluedToSubLevel after each change. The save test fills
 * SableAttachment's live map, saves it with SableSavedData, clears it and loads it back. The
 * velocity test calls the two transfer helpers on chosen vectors.
 */
package com.selsarex.sable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/** The rules the attach, persistence and velocity jobs rest on. */
class SableRulesTest {

    private static ServerLevel level() throws Exception {
        return new MinecraftServer(Files.createTempDirectory("rules"), "w").overworld();
    }

    /** A 3x3x3 sub-level centred at x y z. */
    private static ServerSubLevel sub(ServerLevel level, double x, double y, double z) {
        Pose3d pose = new Pose3d();
        pose.position().set(x, y, z);
        ServerSubLevelContainer c = SubLevelContainer.getContainer(level);
        ServerSubLevel s = (ServerSubLevel) c.allocateNewSubLevel(pose);
        // Filling the plot 3x3x3 gives the sub-level blocks, so its box has a size around the pose
        // position.
        s.getPlot().fill(3, 3, 3, Map.of());
        return s;
    }

    private static void set(ServerLevel level, int x, int y, int z, Block b) {
        level.setBlockAndUpdate(new BlockPos(x, y, z), b.defaultBlockState());
    }

    @Test
    void glueIsSlimeOrHoneyInTheCubeAroundThePortalOrAGlueEntityWithinTheSubLevelsGrownBox() throws Exception {
        ServerLevel level = level();
        Portal p = new Portal(Portal.ENTITY_TYPE, level);
        p.setOriginPos(new Vec3(10.5, 65.5, 10.5));
        level.addFreshEntity(p);
        ServerSubLevel near = sub(level, 10.5, 65.5, 10.5);
        ServerSubLevel far = sub(level, 30.5, 65.5, 10.5);
        // With no glue block and no glue entity, the portal is not glued, even though it lies
        // inside the near sub-level.
        assertFalse(SableAttachment.isGluedToSubLevel(p, near, level));
        set(level, 10, 64, 10, Blocks.STONE);
        // Stone does not count as glue.
        assertFalse(SableAttachment.isGluedToSubLevel(p, near, level));
        set(level, 10, 64, 10, Blocks.SLIME_BLOCK);
        // The origin 10.5 65.5 10.5 lies in block 10 65 10, so slime at 10 64 10 is directly below
        // it and glues it.
        assertTrue(SableAttachment.isGluedToSubLevel(p, near, level));
        assertFalse(SableAttachment.isGluedToSubLevel(p, far, level), "glue outside the grown box");
        set(level, 10, 64, 10, Blocks.AIR);
        set(level, 11, 66, 11, Blocks.HONEY_BLOCK);
        assertTrue(SableAttachment.isGluedToSubLevel(p, near, level), "a corner of the 3x3x3 cube");
        set(level, 11, 66, 11, Blocks.AIR);
        set(level, 12, 65, 10, Blocks.SLIME_BLOCK);
        // Block 12 is two blocks east of 10, outside the cube of blocks 9 to 11.
        assertFalse(SableAttachment.isGluedToSubLevel(p, near, level), "two blocks off");
        SuperGlueEntity glue = new SuperGlueEntity(SuperGlueEntity.ENTITY_TYPE, level);
        // The glue entity's box at 13 65 10 is outside the cube but inside the near sub-level's
        // grown box, and that is enough.
        glue.setBox(new AABB(new BlockPos(13, 65, 10)));
        level.addFreshEntity(glue);
        assertTrue(SableAttachment.isGluedToSubLevel(p, near, level));
        // The same glue does not reach the sub-level 20 blocks east.
        assertFalse(SableAttachment.isGluedToSubLevel(p, far, level));
    }

    @Test
    void savedDataKeepsEveryFieldAndNamesEntriesSavedWithoutAName() {
        // The test writes into this map and load fills it, so it relies on attachedSnapshot
        // returning the live map. The finally block empties it so that other tests start with
        // none.
        Map<UUID, SableAttachment.Attachment> live = SableAttachment.attachedSnapshot();
        UUID a = new UUID(0, 1), b = new UUID(0, 2), c = new UUID(0, 3), subId = new UUID(0, 9);
        try {
            live.clear();
            // Every field is filled, with name Rich and suffix 1, and the two quaternions differ
            // so that a swap would fail the checks below.
            live.put(a, new SableAttachment.Attachment(subId, new Vec3(1, 2, 3), new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                new DQuaternion(0, 0.6, 0, 0.8), b, Level.NETHER, new DQuaternion(0.6, 0, 0, 0.8),
                new Vec3(-1, 0, 0), new Vec3(0, 0, 1), "Rich", 1));
            CompoundTag tag = new SableSavedData().save(new CompoundTag(), null);
            live.clear();
            // Unnamed entries after it: b points back at the named one, c at nothing.
            live.put(b, new SableAttachment.Attachment(subId, Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                null, a, Level.OVERWORLD, null, null, null));
            live.put(c, new SableAttachment.Attachment(subId, Vec3.ZERO, new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                null, null, null, null, null, null));
            // A second save of two unnamed entries is merged into the first tag's attachments
            // compound, giving one tag with a named entry and two unnamed ones.
            CompoundTag more = new SableSavedData().save(new CompoundTag(), null).getCompound("attachments");
            for (String k : more.getAllKeys()) tag.getCompound("attachments").put(k, more.getCompound(k));
            live.clear();

            // Load fills the live map that was just cleared.
            SableSavedData.load(tag, null);
            SableAttachment.Attachment back = live.get(a);
            assertEquals(subId, back.subId);
            assertEquals(new Vec3(1, 2, 3), back.localPos);
            // Quaternions are compared through their four-decimal toString.
            assertEquals("DQuaternion(0.0000, 0.6000, 0.0000, 0.8000)", back.originalRotationTransformation.toString());
            assertEquals("DQuaternion(0.6000, 0.0000, 0.0000, 0.8000)", back.sourceOrigOrientation.toString());
            assertEquals(b, back.returnPortalId);
            assertEquals(Level.NETHER, back.returnPortalDim);
            assertEquals("Rich-1", back.label());
            // b has no name of its own, but its return portal id points at the named a, so it
            // takes a's name with suffix 2.
            assertEquals("Rich-2", live.get(b).label());
            assertNull(live.get(b).originalRotationTransformation);
            assertNull(live.get(b).returnPortalAxisW);
            // c points at nothing and gets a new name: a capital letter, then lower-case letters,
            // then suffix 1.
            assertTrue(live.get(c).label().matches("[A-Z][a-z]+-1"), live.get(c).label());
        } finally {
            live.clear();
        }
    }

    @Test
    void carriedVelocityIsCappedAtFortyAndTurnedByThePortalsRotation() {
        Vec3 slow = new Vec3(3, 4, 0);
        // Length 5 is under the cap, so the same instance comes back.
        assertSame(slow, VelocityTransfer.applyTunables(slow));
        // Length 50 is over 40, so the vector is scaled by 0.8 to (24, 32, 0), which has length
        // 40.
        assertEquals(new Vec3(24, 32, 0), VelocityTransfer.applyTunables(new Vec3(30, 40, 0)));
        // A null rotation returns the input instance unchanged.
        assertSame(slow, VelocityTransfer.applyRotation(slow, null));
        double h = Math.sqrt(0.5);
        // y and w both sqrt(0.5) is a 90-degree turn about the y axis, which takes +x to -z.
        Vec3 turned = VelocityTransfer.applyRotation(new Vec3(1, 0, 0), new DQuaternion(0, h, 0, h));
        assertEquals(0, turned.x, 1e-9);
        assertEquals(-1, turned.z, 1e-9);
    }
}

/*
 * Calls PortalCarrierTracker directly on an in-process MinecraftServer, with no child host, to pin
 * down two rules. One is when a portal counts as solo; the other is how classify picks SUBLEVEL,
 * MAIN or INDEPENDENT from a Sable attachment and nearby blocks, and when it records a glue
 * binding.
 */
package com.selsarex.carrier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.carrier.PortalCarrierTracker.CarrierType;
import com.selsarex.sable.SableAttachment;

import java.nio.file.Files;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import qouteall.imm_ptl.core.portal.Portal;

/** The solo test and the S/C/M/I classification. */
class CarrierRulesTest {

    private static Portal portal(ServerLevel level, Vec3 at, ResourceKey<Level> dim, Vec3 dest) {
        Portal p = new Portal(Portal.ENTITY_TYPE, level);
        p.setOriginPos(at);
        p.setDestinationDimension(dim);
        p.setDestination(dest);
        level.addFreshEntity(p);
        return p;
    }

    @Test
    void aPortalIsSoloUnlessAPortalNearItsDestinationLeadsBackToIt() throws Exception {
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("rules"), "w");
        ServerLevel ow = server.overworld();
        Vec3 a = new Vec3(0, 70, 0), b = new Vec3(20, 70, 0);
        Portal pa = portal(ow, a, Level.OVERWORLD, b);
        // pb sits 1.5 blocks from pa's destination and leads to 1.5 blocks above pa, so each is
        // near the other's destination and points back; the asserts show that this offset still
        // pairs them.
        Portal pb = portal(ow, b.add(1.5, 0, 0), Level.OVERWORLD, a.add(0, 1.5, 0));
        assertFalse(PortalCarrierTracker.isSolo(pa, server));
        assertFalse(PortalCarrierTracker.isSolo(pb, server));
        assertTrue(PortalCarrierTracker.isSolo(portal(ow, new Vec3(0, 90, 0), Level.OVERWORLD, b), server),
            "the portal there leads elsewhere");
        // This nether portal also targets b, but the portal near b leads back to an overworld
        // point, not to it, so it counts as solo.
        assertTrue(PortalCarrierTracker.isSolo(portal(server.getLevel(Level.NETHER), new Vec3(0, 70, 0),
            Level.OVERWORLD, b), server), "the portal there leads to another dimension");
        assertTrue(PortalCarrierTracker.isSolo(portal(ow, new Vec3(0, 90, 40), Level.END, b), server));
    }

    @Test
    void attachedIsSubLevelASolidBlockWithinTwoIsMainAndElseIndependent() throws Exception {
        ServerLevel level = new MinecraftServer(Files.createTempDirectory("rules"), "w").overworld();
        Portal p = portal(level, new Vec3(0.5, 70.5, 0.5), Level.OVERWORLD, Vec3.ZERO);
        // Stone at y 67, 3.5 below the origin, leaves the portal INDEPENDENT; the stone placed
        // next at (2, 68, -2) is close enough to make it MAIN.
        level.setBlockAndUpdate(new BlockPos(0, 67, 0), Blocks.STONE.defaultBlockState());
        assertEquals(CarrierType.INDEPENDENT, PortalCarrierTracker.classify(p));
        level.setBlockAndUpdate(new BlockPos(2, 68, -2), Blocks.STONE.defaultBlockState());
        assertEquals(CarrierType.MAIN, PortalCarrierTracker.classify(p));
        // Plain stone gives MAIN without a glue binding; the honey block placed next is what
        // classify records as the binding position.
        assertNull(PortalCarrierTracker.getGlueBinding(p.getUUID()));
        level.setBlockAndUpdate(new BlockPos(1, 71, 1), Blocks.HONEY_BLOCK.defaultBlockState());
        PortalCarrierTracker.classify(p);
        assertEquals(new BlockPos(1, 71, 1), PortalCarrierTracker.getGlueBinding(p.getUUID()));
        try {
            // The restored Sable attachment outranks the MAIN blocks still around the portal; the
            // finally removes it from the static snapshot map so it cannot leak into other tests.
            SableAttachment.restoreAttachment(p.getUUID(), new SableAttachment.Attachment(p.getUUID(), Vec3.ZERO,
                new Vec3(1, 0, 0), new Vec3(0, 1, 0), null, null, null, null, null, null));
            assertEquals(CarrierType.SUBLEVEL, PortalCarrierTracker.classify(p));
            assertNull(PortalCarrierTracker.getGlueBinding(p.getUUID()), "a binding only while MAIN");
        } finally {
            SableAttachment.attachedSnapshot().remove(p.getUUID());
        }
    }
}

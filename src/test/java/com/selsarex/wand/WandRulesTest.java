/*
 * Drives the wand handlers and some private methods straight on the mod's classes, calling the
 * private ones by reflection, with a ServerPlayer named Dev in a new MinecraftServer built in a
 * JUnit temp directory. The tests cover the sneak cycle of the wands, the debug report's diagnosis
 * hints from entries put into SableAttachment's snapshot, the debug mark's sub-level box at a
 * mid-tick pose, and the tooltip's pin summary fed through the client attachment tracker.
 */
package com.selsarex.wand;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selsarex.BridgeItems;
import com.selsarex.BridgeWandHandlers;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.selsarex.network.PortalAttachmentPacket;
import com.selsarex.network.client.ClientFluidTracker;
import com.selsarex.network.client.DebugMarkRenderer;
import com.selsarex.network.client.PortalPairWandHandler;
import com.selsarex.sable.SableAttachment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import qouteall.imm_ptl.core.portal.Portal;

/** The rules the wand jobs rest on, called directly on the mod's classes. */
class WandRulesTest {

    /**
     * JUnit supplies a new temp directory for each test, and player() builds the server's world
     * inside it.
     */
    @TempDir
    Path dir;

    private ServerPlayer player() {
        try {
            // If get() throws IllegalStateException, the catch registers the items on a new bus
            // and posts a RegisterEvent; when it succeeds, that step is skipped.
            BridgeItems.PORTAL_PAIR_WAND.get();
        } catch (IllegalStateException notYet) {
            IEventBus bus = BusBuilder.builder().build();
            BridgeItems.register(bus);
            bus.post(new RegisterEvent());
        }
        return new ServerPlayer(new MinecraftServer(dir, "w").overworld(), "Dev", 4);
    }

    private static Portal portal(ServerLevel level, Vec3 at, Vec3 dest) {
        // Makes a portal at the given spot with the given destination and adds it to the level so
        // handlers can find it.
        Portal p = new Portal(Portal.ENTITY_TYPE, level);
        p.setPos(at);
        p.setDestination(dest);
        level.addFreshEntity(p);
        return p;
    }

    /**
     * Runs a private static method: the null receiver fits static methods only, and errors thrown
     * inside arrive wrapped in InvocationTargetException.
     */
    private static Object call(Class<?> owner, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = owner.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    void sneakCycleGoesPairDetachInspectorDebugAndSparesPairWandOnAPortal() {
        ServerPlayer p = player();
        p.setShiftKeyDown(true);
        Item pair = BridgeItems.PORTAL_PAIR_WAND.get();
        p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(pair));
        List<Item> seen = new ArrayList<>();
        // Four sneaking right-clicks with items go detach, inspector, debug and back to pair.
        for (int i = 0; i < 4; i++) {
            BridgeWandHandlers.onRightClickItem(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND));
            seen.add(p.getMainHandItem().getItem());
        }
        assertEquals(List.of(BridgeItems.PORTAL_DETACH_WAND.get(), BridgeItems.PORTAL_INSPECTOR_WAND.get(),
            BridgeItems.PORTAL_DEBUG_WAND.get(), pair), seen);

        Portal portal = portal(p.serverLevel(), Vec3.ZERO, Vec3.ZERO);
        // With the pair wand, a click on a portal leaves the event uncancelled and keeps the wand;
        // the pig click after it advances the cycle to detach.
        PlayerInteractEvent.EntityInteract onPortal = new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, portal);
        BridgeWandHandlers.onEntityInteract(onPortal);
        assertFalse(onPortal.isCanceled());
        assertEquals(pair, p.getMainHandItem().getItem());
        BridgeWandHandlers.onEntityInteract(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND,
            EntityType.PIG.create(p.serverLevel())));
        assertEquals(BridgeItems.PORTAL_DETACH_WAND.get(), p.getMainHandItem().getItem());
        // Once the detach wand is held, even a portal click advances the cycle, so only the pair
        // wand is spared on portals.
        BridgeWandHandlers.onEntityInteract(new PlayerInteractEvent.EntityInteract(p, InteractionHand.MAIN_HAND, portal));
        assertEquals(BridgeItems.PORTAL_INSPECTOR_WAND.get(), p.getMainHandItem().getItem());
    }

    @Test
    void debugReportDiagnosisHints() throws Exception {
        ServerPlayer p = player();
        ServerLevel level = p.serverLevel();
        UUID sub = UUID.randomUUID();
        // Nothing stands at (40,64,40), so this portal is SOLO; its partner id is random, so the
        // partner attachment is missing.
        Portal faulty = portal(level, new Vec3(5, 64, 5), new Vec3(40, 64, 40));
        Portal a = portal(level, new Vec3(0, 64, 0), new Vec3(10, 64, 0));
        Portal b = portal(level, new Vec3(10, 64, 0), new Vec3(0, 64, 0));
        // Width (1.02,0,0) has length 1.02; height (0.06,0.998,0) has length about 0.9998; their
        // dot product is 1.02 × 0.06 = 0.0612, the figure in the hint.
        SableAttachment.attachedSnapshot().put(faulty.getUUID(), new SableAttachment.Attachment(sub, Vec3.ZERO,
            new Vec3(1.02, 0, 0), new Vec3(0.06, 0.998, 0), null, UUID.randomUUID(), Level.OVERWORLD, null, null, null,
            "Fox", 1));
        // a and b point at each other, name each other as partner and use unit axes at right
        // angles, so a's report has no anomalies.
        SableAttachment.attachedSnapshot().put(a.getUUID(), new SableAttachment.Attachment(sub, Vec3.ZERO,
            new Vec3(1, 0, 0), new Vec3(0, 1, 0), null, b.getUUID(), Level.OVERWORLD, null, null, null, "Kit", 1));
        SableAttachment.attachedSnapshot().put(b.getUUID(), new SableAttachment.Attachment(sub, Vec3.ZERO,
            new Vec3(1, 0, 0), new Vec3(0, 1, 0), null, a.getUUID(), Level.OVERWORLD, null, null, null, "Kit", 2));

        String faultyReport = report(p, faulty);
        for (String hint : new String[] {
                "  - Partner attachment is missing. Pair desync likely.",
                "  - Width axis is not unit-length (1.0200). Stored attachment may be corrupt.",
                "  - Width and height axes are not orthogonal (dot=0.0612). Portal frame will be skewed.",
                "  - SOLO: no return-pointing Portal entity at this portal's destination."}) {
            assertTrue(faultyReport.contains("[chat] " + hint + "\n"), hint + "\n" + faultyReport);
        }
        // A height length of about 0.9998 raises no hint, so the unit-length check allows a small
        // error.
        assertFalse(faultyReport.contains("Height axis is not unit-length"), faultyReport);
        assertFalse(faultyReport.contains("no obvious anomalies"), faultyReport);
        String cleanReport = report(p, a);
        assertTrue(cleanReport.contains("[chat]   ( no obvious anomalies detected "), cleanReport);
        // No line of the form "  - " appears for the clean portal.
        assertFalse(cleanReport.contains("  - "), cleanReport);
    }

    /** What the debug wand's server side prints to chat for one portal (it also appends to logs/ under the working dir). */
    private static String report(Player player, Portal portal) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is caught as UTF-8 and read back the same way; the finally restores System.out
        // even if the call throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            call(BridgeWandHandlers.class, "handleDebugMark", new Class<?>[] {Player.class, Portal.class}, player, portal);
        } finally {
            System.setOut(old);
        }
        return buf.toString("UTF-8");
    }

    @Test
    void debugMarkDrawsTheSubLevelBoxOverItsBlocksAtTheFramePose() throws Exception {
        // A 3x1x1 sub-level turned a quarter about Y, rising from y 64.5 to 65.5: halfway through the tick
        // its blocks fill x 9.5..10.5, y 64.5..65.5, z 18.5..21.5.
        Pose3d last = new Pose3d();
        last.position().set(10, 64.5, 20);
        last.orientation().rotateY(Math.PI / 2);
        Pose3d now = new Pose3d().set(last);
        now.position().add(0, 1, 0);
        ClientSubLevel sub = new ClientSubLevel(UUID.randomUUID(), last, now, new BoundingBox3d(-1.5, -0.5, -0.5, 1.5, 0.5, 0.5));
        // The extents start at the infinities so the first vertex sets both bounds.
        double[] lo = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] hi = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // Colour and normal are ignored; only the bounding box of every added vertex is kept.
        VertexConsumer extent = new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                float[] v = {x, y, z};
                for (int k = 0; k < 3; k++) {
                    lo[k] = Math.min(lo[k], v[k]);
                    hi[k] = Math.max(hi[k], v[k]);
                }
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return this;
            }
        };
        // A zero Vec3 and identity matrices leave coordinates as they are, so the extents are in
        // world space; 0.5 is the partial tick halfway between the two poses.
        call(DebugMarkRenderer.class, "drawSubLevelBarrierBox", new Class<?>[] {VertexConsumer.class, Vec3.class,
            Matrix4f.class, Matrix3f.class, ClientSubLevel.class, float.class}, extent, Vec3.ZERO, new Matrix4f(),
            new Matrix3f(), sub, 0.5f);
        // The 1e-4 tolerance covers the float vertex coordinates.
        assertArrayEquals(new double[] {9.5, 64.5, 18.5}, lo, 1e-4);
        assertArrayEquals(new double[] {10.5, 65.5, 21.5}, hi, 1e-4);
    }

    @Test
    @SuppressWarnings("unchecked")
    void pinSummaryCountsPortalsAndPairsAndCutsNamesAt60() throws Exception {
        // The pinned set is static, so each case clears it first and the tests share it.
        Field f = PortalPairWandHandler.class.getDeclaredField("pinned");
        f.setAccessible(true);
        Set<UUID> pinned = (Set<UUID>) f.get(null);
        String long61 = "N".repeat(61);
        String exact60 = "M".repeat(60);

        pinned.clear();
        pinned.add(attached(long61));
        pinned.add(attached(long61));
        pinned.add(UUID.randomUUID());
        // Two portals share one 61-character name and a third id has no attachment: 3 portals, 1
        // pair; the name is cut to 57 characters plus "...", 60 in all.
        assertEquals(List.of("", "Pins: 3 portal(s) across 1 pair(s)", "  " + "N".repeat(57) + "..."), pinSummary());

        pinned.clear();
        pinned.add(attached(exact60));
        // A name of exactly 60 characters is shown whole.
        assertEquals(List.of("", "Pins: 1 portal(s) across 1 pair(s)", "  " + exact60), pinSummary());

        pinned.clear();
        // With nothing pinned, not even the blank line is added.
        assertEquals(List.of(), pinSummary());
    }

    private static UUID attached(String pairName) {
        UUID id = UUID.randomUUID();
        // Feeding an attach packet to ClientFluidTracker records the id with the given pair name,
        // which the pin summary reads.
        ClientFluidTracker.onPacket(new PortalAttachmentPacket(PortalAttachmentPacket.ACTION_ATTACH, id, UUID.randomUUID(),
            0, 0, 0, 1, 0, 0, 0, 1, 0, pairName, 1, null));
        return id;
    }

    private static List<String> pinSummary() throws Exception {
        List<Component> lines = new ArrayList<>();
        call(BridgeItems.class, "appendPinSummary", new Class<?>[] {List.class}, lines);
        // Each Component is flattened to plain text so the lines can be compared as strings.
        return lines.stream().map(Component::getString).toList();
    }
}

package com.selsarex.network.client;

import com.selsarex.BridgeItems;
import com.selsarex.sable.SableAttachment;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Client-side right-click handling for the portal pair wand.
 *
 * <ul>
 *   <li>Click a portal: toggle the pin on it and on its return portal.</li>
 *   <li>Sneak-click a portal: prime it; sneak-click a second portal to
 *       send {@code /iplsable link A B}; sneak-click the primed portal
 *       again to unprime.</li>
 *   <li>Click a sub-level block: pin every tracked portal attached to
 *       that sub-level.</li>
 *   <li>Click in air: clear all pins.</li>
 * </ul>
 *
 * <p>The pin set is kept on this client only.
 */
public final class PortalPairWandHandler {
    /**
     * Tag used in every log line of this class; the bracketed marker in messages is separate from
     * the logger name.
     */
    private static final Logger LOG = LoggerFactory.getLogger("iplsable-pair-wand");

    /** Portal ids pinned by the wand on this client. */
    private static final Set<UUID> pinned = new HashSet<>();

    /**
     * First portal of the two-click link. {@code null} means no link
     * primed. Cleared when a second portal is clicked or the primed
     * portal is clicked again.
     */
    private static UUID primedLinkPortal = null;

    public static void register() {
        NeoForge.EVENT_BUS.register(PortalPairWandHandler.class);
        LOG.info("[BRIDGE-PAIRWAND] client handler registered (entity + air + block events)");
    }

    public static boolean isPinned(UUID portalId) {
        return pinned.contains(portalId);
    }

    /**
     * Returns a read-only view, not a copy, so later wand clicks show through it, and iterating it
     * while a click changes the set can throw ConcurrentModificationException.
     */
    public static Set<UUID> snapshotPinned() {
        return Collections.unmodifiableSet(pinned);
    }

    /**
     * Resolve the wand item lazily via {@code ItemStack.is(item)}.
     * Returns {@code false} if the registry entry isn't available yet.
     */
    private static boolean isWand(ItemStack stack) {
        try {
            // Any Throwable here, including an unbound registry entry, makes the stack count as
            // not-a-wand, so the event passes through uncancelled.
            return stack.is(BridgeItems.PORTAL_PAIR_WAND.get());
        } catch (Throwable t) {
            return false;  // pre-bind / build state — safe default
        }
    }

    /**
     * Wand click on an entity. On a portal, sneak-click runs the two-click
     * link and a plain click toggles the pin; any other target gets a chat
     * hint. The event is cancelled with {@code SUCCESS} in every case.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Interact events fire on both logical sides; the pin set and the link priming are
        // client-only, so the server-side copy returns without cancelling.
        if (!event.getLevel().isClientSide()) return;
        if (!isWand(event.getItemStack())) return;

        if (event.getTarget() instanceof Portal portal) {
            Player player = event.getEntity();
            // Sneak-click takes the two-click link path; plain click
            // takes the pin/unpin path.
            if (player.isShiftKeyDown()) {
                UUID nowId = portal.getUUID();
                // Three-state sneak path: nothing primed primes this portal, the same portal
                // unprimes, and a different portal sends the link.
                if (primedLinkPortal == null) {
                    primedLinkPortal = nowId;
                    // Only the first 8 characters of the UUID string are shown, which is its first
                    // hex group, since UUID.toString is laid out 8-4-4-4-12.
                    player.displayClientMessage(Component.literal("[Pair Wand] primed ")
                            .withStyle(ChatFormatting.AQUA)
                            .append(Component.literal(nowId.toString().substring(0, 8))
                                    .withStyle(ChatFormatting.WHITE))
                            .append(Component.literal(" \u2014 sneak+click another portal to link")
                                    .withStyle(ChatFormatting.GRAY)), true);
                } else if (primedLinkPortal.equals(nowId)) {
                    primedLinkPortal = null;
                    player.displayClientMessage(Component.literal("[Pair Wand] unprimed")
                            .withStyle(ChatFormatting.GRAY), true);
                } else {
                    // Priming is cleared before dispatch, so a failed sendCommand still leaves
                    // nothing primed and the next sneak-click starts a new pair.
                    UUID first = primedLinkPortal;
                    UUID second = nowId;
                    primedLinkPortal = null;
                    // sendCommand takes the command without a leading slash; the pair order is
                    // first-primed then second.
                    String cmd = "iplsable link " + first + " " + second;
                    try {
                        Minecraft.getInstance().player.connection.sendCommand(cmd);
                        player.displayClientMessage(Component.literal("[Pair Wand] linking ")
                                .withStyle(ChatFormatting.AQUA)
                                .append(Component.literal(first.toString().substring(0, 8))
                                        .withStyle(ChatFormatting.WHITE))
                                .append(Component.literal(" \u2194 ").withStyle(ChatFormatting.AQUA))
                                .append(Component.literal(second.toString().substring(0, 8))
                                        .withStyle(ChatFormatting.WHITE)), true);
                    } catch (Throwable t) {
                        player.displayClientMessage(Component.literal(
                                "[Pair Wand] link dispatch failed: " + t)
                                .withStyle(ChatFormatting.RED), false);
                    }
                }
                // Cancelling with SUCCESS stops the vanilla entity interaction; swing is called by
                // hand to give arm feedback.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                player.swing(event.getHand());
                return;
            }
            UUID id = portal.getUUID();
            UUID returnId = null;
            // Prefer the client tracker mirror; fall back to the
            // SableAttachment snapshot. When the return portal is known,
            // both ids are pinned or unpinned together.
            ClientFluidTracker.ClientAttachment tracked = ClientFluidTracker.getClientAttachment(id);
            if (tracked != null) {
                returnId = tracked.returnPortalId;
            } else {
                try {
                    // Any failure reading the snapshot leaves returnId null, so only the clicked
                    // portal is toggled.
                    SableAttachment.Attachment a = SableAttachment.attachedSnapshot().get(id);
                    if (a != null) returnId = a.returnPortalId;
                } catch (Throwable ignored) {}
            }
            // The toggle is keyed on the clicked id alone. If the return portal was pinned
            // separately, pinning adds it again harmlessly and unpinning removes both.
            if (pinned.contains(id)) {
                pinned.remove(id);
                if (returnId != null) pinned.remove(returnId);
                player.displayClientMessage(Component.literal("Pair unpinned"), true);
            } else {
                pinned.add(id);
                if (returnId != null) pinned.add(returnId);
                player.displayClientMessage(Component.literal("Pair pinned"), true);
            }
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            player.swing(event.getHand());
            return;
        }

        // Wand but no portal target — chat hint so the operator knows
        // the click landed on the wand handler but missed.
        Player player = event.getEntity();
        // Cancelled even on a non-portal target, so the wand never performs the normal entity
        // interaction; no arm swing on this path.
        player.displayClientMessage(Component.literal("[Pair Wand] target a portal entity to pin/unpin (or sneak+click to link)")
                .withStyle(ChatFormatting.GRAY), true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Right-click in air with the wand clears every pin in
     * {@link #pinned}. Only the main-hand event is handled, so the
     * off-hand event doesn't fire the clear a second time.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().isClientSide()) return;
        if (!isWand(event.getItemStack())) return;
        // Handling only MAIN_HAND keeps one right-click from clearing twice; n is read before
        // clear for the message.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        if (pinned.isEmpty()) {
            event.getEntity().displayClientMessage(
                    Component.literal("[Pair Wand] no pins to clear")
                            .withStyle(ChatFormatting.GRAY), true);
        } else {
            int n = pinned.size();
            pinned.clear();
            event.getEntity().displayClientMessage(
                    Component.literal("[Pair Wand] cleared " + n + " pin(s)")
                            .withStyle(ChatFormatting.AQUA), true);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Right-click on a sub-level block with the wand pins every portal
     * in the client tracker attached to the hit sub-level. The sub-level
     * is found by testing the hit position against each sub-level's
     * world-space bounds.
     *
     * <p>If no sub-level contains the hit, a chat hint is shown. The event
     * is cancelled in both cases so the wand never acts on the block.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getLevel().isClientSide()) return;
        if (!isWand(event.getItemStack())) return;
        // The sub-level lookup needs the client level.
        if (!(event.getLevel() instanceof ClientLevel clientLevel)) return;

        var hitVec = event.getHitVec();
        Vec3 worldPos = hitVec.getLocation();

        // First sub-level whose loose bounds contain the hit wins; overlapping sub-levels resolve
        // by container order.
        ClientSubLevel hitSub = findContainingSub(clientLevel, worldPos);
        if (hitSub == null) {
            // Not a sub-level block: show a hint and pin nothing.
            event.getEntity().displayClientMessage(
                    Component.literal("[Pair Wand] not a sub-level block \u2014 right-click a portal entity, a sub-level block, or in air to clear pins")
                            .withStyle(ChatFormatting.GRAY), true);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        UUID hitSubId = hitSub.getUniqueId();
        int pinnedCount = 0;
        for (Map.Entry<UUID, ClientFluidTracker.ClientAttachment> e
                : ClientFluidTracker.snapshotClient().entrySet()) {
            // Calling equals on hitSubId tolerates attachments whose subId is null.
            if (!hitSubId.equals(e.getValue().subId)) continue;
            // Set.add returns false for ids already pinned, so the count covers only new pins; a
            // repeat click on the same sub-level reports zero.
            if (pinned.add(e.getKey())) pinnedCount++;
        }
        event.getEntity().displayClientMessage(
                Component.literal(pinnedCount > 0
                                ? "[Pair Wand] pinned " + pinnedCount + " portal(s) on this sub-level"
                                : "[Pair Wand] no Phase3 portals attached to this sub-level")
                        .withStyle(pinnedCount > 0 ? ChatFormatting.AQUA : ChatFormatting.GRAY),
                true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Resolve which sub-level contains {@code worldPos}: the first
     * sub-level whose world-space bounds (see
     * {@link #looseAABBContains(ClientSubLevel, float, Vec3)}) contain
     * the point, or {@code null} if none does.
     */
    private static ClientSubLevel findContainingSub(ClientLevel clientLevel, Vec3 worldPos) {
        ClientSubLevelContainer container;
        try {
            container = SubLevelContainer.getContainer(clientLevel);
        } catch (Throwable t) {
            // Defensive — no container available yet. Returning null
            // treats the click as a non-sub-level click.
            return null;
        }
        if (container == null) return null;

        float partialTick;
        try {
            partialTick = Minecraft.getInstance()
                    .getTimer().getGameTimeDeltaPartialTick(false);
        } catch (Throwable t) {
            // With no timer, 0.0 samples the render pose at the start of the tick interval.
            partialTick = 0.0f;
        }

        for (ClientSubLevel sub : container.getAllSubLevels()) {
            try {
                if (looseAABBContains(sub, partialTick, worldPos)) {
                    return sub;
                }
            } catch (Throwable ignored) {
                // Per-sub-level exception isolation — one bad sub
                // shouldn't terminate the scan.
            }
        }
        return null;
    }

    /**
     * Tests {@code pos} against the world-space axis-aligned box that
     * encloses the sub-level's bounding box after applying its pose.
     * For rotated sub-levels this box is larger than the sub-level
     * itself.
     */
    private static boolean looseAABBContains(
            ClientSubLevel sub, float partialTick, Vec3 pos) {
        // Prefer the interpolated render pose; fall back to the logical
        // pose if it throws or is missing.
        Pose3dc pose;
        try {
            // The render pose is interpolated by partialTick so the bounds match what is drawn;
            // the logical pose is the fallback.
            pose = sub.renderPose(partialTick);
        } catch (Throwable t) {
            pose = sub.logicalPose();
        }
        if (pose == null) pose = sub.logicalPose();
        if (pose == null) return false;

        BoundingBox3dc box = sub.boundingBox();
        if (box == null) return false;

        // Transform the 8 corners of the local-frame box to world
        // space, then take the world-space min/max over the corners.
        double minX = box.minX(), minY = box.minY(), minZ = box.minZ();
        double maxX = box.maxX(), maxY = box.maxY(), maxZ = box.maxZ();
        // Infinities make the first transformed corner set both min and max on each axis.
        double wMinX = Double.POSITIVE_INFINITY, wMinY = Double.POSITIVE_INFINITY, wMinZ = Double.POSITIVE_INFINITY;
        double wMaxX = Double.NEGATIVE_INFINITY, wMaxY = Double.NEGATIVE_INFINITY, wMaxZ = Double.NEGATIVE_INFINITY;
        // Bits 0, 1 and 2 of i select max on X, Y and Z, e.g. i=5 (binary 101) gives (maxX, minY,
        // maxZ); 0..7 covers all eight corners.
        for (int i = 0; i < 8; i++) {
            double cx = (i & 1) == 0 ? minX : maxX;
            double cy = (i & 2) == 0 ? minY : maxY;
            double cz = (i & 4) == 0 ? minZ : maxZ;
            // Sub-local corner to world space.
            Vec3 world = pose.transformPosition(
                    new Vec3(cx, cy, cz));
            if (world.x < wMinX) wMinX = world.x;
            if (world.x > wMaxX) wMaxX = world.x;
            if (world.y < wMinY) wMinY = world.y;
            if (world.y > wMaxY) wMaxY = world.y;
            if (world.z < wMinZ) wMinZ = world.z;
            if (world.z > wMaxZ) wMaxZ = world.z;
        }
        // Bounds are inclusive, so a hit on a face counts. A 1x1 footprint rotated 45 degrees
        // about Y gives about 1.414 on each horizontal axis, so clicks near the corners of that
        // box can match.
        return pos.x >= wMinX && pos.x <= wMaxX
            && pos.y >= wMinY && pos.y <= wMaxY
            && pos.z >= wMinZ && pos.z <= wMaxZ;
    }
}

package com.selsarex.network.client;

import com.selsarex.BridgeItems;
import com.selsarex.sable.SableAttachment;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import qouteall.imm_ptl.core.portal.Portal;

/**
 * Client-only debug marker for portals.
 *
 * <p>Holding {@link com.selsarex.BridgeItems#PORTAL_DEBUG_WAND}:
 * <ul>
 *   <li>Right-click a portal entity, or right-click while looking at a
 *       portal within reach → toggle-marks that portal with a running
 *       number ({@code "debug-marked #N"}).</li>
 *   <li>Right-click with no portal under the crosshair → clears every
 *       mark and sub-level mark and restarts the numbering at 1.</li>
 * </ul>
 *
 * <p>When a portal is marked, the sub-level it belongs to (if known) is
 * marked as well. The sub-level mark is dropped when the last marked
 * portal of that sub-level is unmarked.</p>
 *
 * <p>Marks are kept in memory only.</p>
 */
public final class PortalDebugMarkClient {

    /** Marked portal UUID -> assigned debug mark number. */
    private static final Map<UUID, Integer> markedPortals = new LinkedHashMap<>();

    public static void register() {
        NeoForge.EVENT_BUS.register(PortalDebugMarkClient.class);
    }

    /**
     * Sub-level IDs that have at least one marked portal. Added on mark;
     * dropped when the last marked portal for that sub-ID is unmarked.
     */
    private static final Set<UUID> markedSubs = new HashSet<>();

    /** Next mark number to assign. Starts at 1 so the first marked
     *  portal displays as {@code "#1"}. Reset by the clear-all path of
     *  {@link #onRightClickItem}. */
    private static int nextMarkNumber = 1;

    public static boolean isPortalMarked(UUID uuid) {
        return markedPortals.containsKey(uuid);
    }

    /**
     * 0 means "not marked", because assigned numbers start at 1.
     */
    public static int getMarkNumber(UUID uuid) {
        Integer n = markedPortals.get(uuid);
        return n != null ? n : 0;
    }

    public static boolean isSubMarked(UUID subId) {
        return markedSubs.contains(subId);
    }

    /** True if there are any debug-marked portals or sub-IDs. */
    public static boolean hasAnyMarks() {
        return !markedPortals.isEmpty() || !markedSubs.isEmpty();
    }

    // ───────────────────────── event handlers ─────────────────────────

    private static boolean isDebugWand(ItemStack stack) {
        try {
            return stack.is(BridgeItems.PORTAL_DEBUG_WAND.get());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Right-clicking a portal entity with the debug wand toggle-marks
     * that portal. Other entities are left alone.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Marks are client-side state, so the server side of the event is ignored.
        if (!event.getLevel().isClientSide()) return;
        if (!isDebugWand(event.getItemStack())) return;
        if (!(event.getTarget() instanceof Portal portal)) return;
        UUID id = portal.getUUID();
        Player player = event.getEntity();

        if (markedPortals.containsKey(id)) {
            // The entry is removed before the sub-level check so this portal does not count itself
            // as still marked.
            int mark = markedPortals.remove(id);
            UUID subId = lookupSubId(id);
            if (subId != null && !subStillHasMarkedPortals(subId)) {
                markedSubs.remove(subId);
            }
            player.displayClientMessage(
                    Component.literal("unmarked #" + mark).withStyle(ChatFormatting.GRAY), true);
        } else {
            // Numbers are not reused until clear-all. Marking #1 and #2, then unmarking #1, makes
            // the next mark #3.
            int mark = nextMarkNumber++;
            markedPortals.put(id, mark);
            UUID subId = lookupSubId(id);
            // Marking a second portal of the same sub-level leaves the set unchanged, since it
            // already holds that sub-ID.
            if (subId != null) markedSubs.add(subId);
            player.displayClientMessage(
                    Component.literal("debug-marked #" + mark + (subId != null ? " (+ sub-level)" : ""))
                            .withStyle(ChatFormatting.RED), true);
        }
        // Stop the normal entity interaction from running as well.
        event.setCanceled(true);
        // Cancelling with SUCCESS keeps the portal's own entity interaction from running for this
        // click.
        event.setCancellationResult(InteractionResult.SUCCESS);
        player.swing(event.getHand());
    }

    /**
     * Main-hand right-click with the debug wand:
     * <ul>
     *   <li>Crosshair on a portal → toggle-mark that portal.</li>
     *   <li>Crosshair not on any portal → clear all marks (and sub-IDs)
     *       if there are any.</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!event.getLevel().isClientSide()) return;
        if (!isDebugWand(event.getItemStack())) return;
        // Only the main-hand event acts, so a wand held in the off hand does nothing here.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Player player = event.getEntity();

        // A reach of 5.0 blocks is measured from the eye along the look direction.
        Portal looked = findLookedAtPortal(player, 5.0);
        if (looked != null) {
            // markOrUnmark does not cancel the event itself, so cancellation happens here.
            markOrUnmark(looked, player, event.getHand());
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // No portal under crosshair — clear every debug mark + sub-ID.
        if (!hasAnyMarks()) {
            // Already clear; leave the event alone.
            return;
        }
        // The count includes sub-level marks: two marked portals in one sub-level report "cleared
        // 3".
        int previous = markedPortals.size() + markedSubs.size();
        markedPortals.clear();
        markedSubs.clear();
        // Numbering restarts only on a full clear.
        nextMarkNumber = 1;
        player.displayClientMessage(
                Component.literal("cleared " + previous + " debug mark(s)")
                        .withStyle(ChatFormatting.YELLOW), true);
        // When nothing was marked the method returns earlier and leaves the event uncancelled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Same toggle as onEntityInteract; the caller is responsible for cancelling the event.
     */
    private static void markOrUnmark(Portal portal, Player player, InteractionHand hand) {
        UUID id = portal.getUUID();
        if (markedPortals.containsKey(id)) {
            int mark = markedPortals.remove(id);
            UUID subId = lookupSubId(id);
            if (subId != null && !subStillHasMarkedPortals(subId)) {
                markedSubs.remove(subId);
            }
            player.displayClientMessage(
                    Component.literal("unmarked #" + mark).withStyle(ChatFormatting.GRAY), true);
        } else {
            int mark = nextMarkNumber++;
            markedPortals.put(id, mark);
            UUID subId = lookupSubId(id);
            if (subId != null) markedSubs.add(subId);
            player.displayClientMessage(
                    Component.literal("debug-marked #" + mark + (subId != null ? " (+ sub-level)" : ""))
                            .withStyle(ChatFormatting.RED), true);
        }
        player.swing(hand);
    }

    /** Finds the nearest Portal entity whose bounding box the player's
     *  view ray hits within {@code reach}. Essentially a crosshair raycast. */
    private static Portal findLookedAtPortal(Player player, double reach) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(reach));
        // The ray's bounding box is grown by 1 block so that candidate portals whose box pokes
        // only partly into it are still fetched. The exact hit test follows.
        AABB searchBox = new AABB(eye, end).inflate(1.0);
        List<Entity> candidates =
                player.level().getEntities((Entity) null, searchBox);
        Portal best = null;
        double bestDistSq = Double.POSITIVE_INFINITY;
        for (Entity e : candidates) {
            if (!(e instanceof Portal p)) continue;
            // clip gives the point where the eye-to-end segment enters the box; empty means the
            // ray misses it within reach.
            Optional<Vec3> hit = p.getBoundingBox().clip(eye, end);
            if (hit.isEmpty()) continue;
            double d = hit.get().distanceToSqr(eye);
            // The nearest hit wins when several portal boxes lie on the ray.
            if (d < bestDistSq) {
                bestDistSq = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Looks up the sub-ID a portal belongs to, using the client-side
     * {@link ClientFluidTracker} attachment mirror when available and
     * falling back to the SableAttachment snapshot.
     */
    private static UUID lookupSubId(UUID portalId) {
        ClientFluidTracker.ClientAttachment ca =
                ClientFluidTracker.getClientAttachment(portalId);
        // A client attachment decides even when its subId is null; the snapshot is only read when
        // there is no client attachment.
        if (ca != null) return ca.subId;
        try {
            SableAttachment.Attachment att =
                    SableAttachment.attachedSnapshot().get(portalId);
            return att != null ? att.subId : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** True if any still-marked portal has this sub-ID — so we don't
     *  yank the sub-ID out of {@link #markedSubs} while there are still
     *  other marked portals referencing it. */
    private static boolean subStillHasMarkedPortals(UUID subId) {
        // Re-resolves the sub-ID of every remaining mark, so the cost grows with the number of
        // marked portals.
        for (UUID id : markedPortals.keySet()) {
            if (subId.equals(lookupSubId(id))) return true;
        }
        return false;
    }

}

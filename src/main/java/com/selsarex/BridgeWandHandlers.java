package com.selsarex;

import com.selsarex.carrier.PortalCarrierTracker;
import com.selsarex.contraption.ContraptionAttachment;
import com.selsarex.network.BridgeNetworking;
import com.selsarex.sable.SableAttachment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import qouteall.imm_ptl.core.portal.Portal;
import qouteall.q_misc_util.my_util.DQuaternion;

/**
 * Server-side handlers for the portal wands.
 *
 * <ul>
 *   <li><b>Detach Wand</b> → right-click a Portal entity to remove its
 *       attachment. A named pair is detached as a whole.</li>
 *   <li><b>Inspector Wand</b> → right-click a Portal entity to list its
 *       location, size, destination, carrier binding and pair info in
 *       chat.</li>
 *   <li><b>Debug Wand</b> → right-click a Portal entity to write a
 *       detailed report to {@code logs/iplsable-debug-marks.log} and
 *       mirror it to chat.</li>
 * </ul>
 *
 * <p>Sneak-clicking with any wand cycles it to the next mode. Clicks at
 * air, blocks or non-portal entities just remind the player to target a
 * portal.</p>
 */
public final class BridgeWandHandlers {

    private static final Logger LOG =
            LoggerFactory.getLogger("iplsable-wand-handlers");
    /**
     * Local server time with no zone, used for both report formats.
     */
    private static final DateTimeFormatter STAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Wire into the NeoForge event bus.
     */
    public static void register() {
        // Registers the class itself, so only its static @SubscribeEvent methods receive events.
        NeoForge.EVENT_BUS.register(BridgeWandHandlers.class);
        LOG.info("[BRIDGE-WAND] server handlers registered "
                + "(detach, inspect, debug-mark, mode-cycle; entity + air + block events)");
    }

    // -------------------------------------------------------------------
    // Sneak + click wand-mode cycler.
    //
    // Sneak-clicking while holding any one of the four portal wands
    // replaces the item in that hand with a fresh stack of the *next*
    // wand in the cycle: Pair → Detach → Inspector → Debug → Pair.
    //
    // The event is cancelled afterwards so the underlying entity-attack,
    // block-break or use doesn't ALSO fire on the same click.
    // -------------------------------------------------------------------

    private static final java.util.function.Supplier<net.minecraft.world.item.Item>[] WAND_CYCLE =
            new java.util.function.Supplier[] {
                BridgeItems.PORTAL_PAIR_WAND::get,
                BridgeItems.PORTAL_DETACH_WAND::get,
                BridgeItems.PORTAL_INSPECTOR_WAND::get,
                BridgeItems.PORTAL_DEBUG_WAND::get
            };

    /** Position of the held wand in the cycle; -1 means "no wand at hand". */
    private static int wandCycleIndex(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return -1;
        for (int i = 0; i < WAND_CYCLE.length; i++) {
            try {
                // The first matching entry wins. A lookup that throws counts as no match and the
                // loop moves on.
                if (stack.is(WAND_CYCLE[i].get())) return i;
            } catch (Throwable ignored) {}
        }
        return -1;
    }

    /**
     * Indexes must stay in step with WAND_CYCLE; anything outside 0..3 falls back to "Wand".
     */
    private static String wandCycleLabel(int index) {
        switch (index) {
            case 0: return "Pair Wand";
            case 1: return "Detach Wand";
            case 2: return "Inspector Wand";
            case 3: return "Debug Wand";
            default: return "Wand";
        }
    }

    /**
     * Replace the held wand with the next one in the cycle. Uses
     * {@link Player#setItemInHand} so the swap stays in the same hand.
     */
    private static void cycleHeldWand(Player player,
                                       InteractionHand hand,
                                       int currentIndex) {
        // The modulo wraps the last wand back to the first: index 3 goes to 0.
        int nextIndex = (currentIndex + 1) % WAND_CYCLE.length;
        net.minecraft.world.item.Item nextItem = WAND_CYCLE[nextIndex].get();
        // The new stack is a fresh single item of the next wand, so it replaces the held stack
        // outright in the same hand.
        player.setItemInHand(hand, new ItemStack(nextItem));
        // The true flag sends the text to the action bar rather than chat.
        player.displayClientMessage(
                Component.literal("Wand mode → ")
                        .withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(wandCycleLabel(nextIndex))
                                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD)),
                true);
        player.swing(hand);
    }

    /**
     * Left-click (attack) on a block while sneaking and holding a wand → cycle.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        Player player = event.getEntity();
        if (!player.isShiftKeyDown()) return; // sneak gate
        int idx = wandCycleIndex(event.getItemStack());
        if (idx < 0) return;
        cycleHeldWand(player, event.getHand(), idx);
        // Cancelling alone may not stop block or item use, so both are also set to FALSE. An
        // exception from those setters is ignored because the cycle has already happened.
        event.setCanceled(true);
        // Also deny block and item use for this click.
        try {
            event.setUseBlock(TriState.FALSE);
            event.setUseItem(TriState.FALSE);
        } catch (Throwable ignored) {}
    }

    /**
     * Left-click (attack) on an entity while sneaking → cycle.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // AttackEntityEvent carries no hand, so only a wand in the main hand is cycled here.
        Player player = event.getEntity();
        if (player.level().isClientSide()) return;
        if (!player.isShiftKeyDown()) return; // sneak gate
        int idx = wandCycleIndex(player.getMainHandItem());
        if (idx < 0) return;
        cycleHeldWand(player, InteractionHand.MAIN_HAND, idx);
        event.setCanceled(true);
    }

    /**
     * Server side only. A sneak with any of the four wands cycles first, except the Pair wand on
     * a portal (the client's link gesture). Otherwise only the
     * detach, inspector and debug wands act, and the Pair wand falls through untouched.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The wands operate on the logical (server) side only, where the
        // authoritative attachment data lives.
        if (event.getLevel().isClientSide()) return;

        ItemStack held = event.getItemStack();

        // Shift+click on a wand: cycle modes even when aimed at an entity,
        // before the detach/inspect/debug dispatch below. Returning SUCCESS
        // suppresses the rest of the entity-interact chain.
        if (event.getEntity().isShiftKeyDown()) {
            int idx = wandCycleIndex(held);
            if (idx > 0 || (idx == 0 && !(event.getTarget() instanceof Portal))) {
                cycleHeldWand(event.getEntity(), event.getHand(), idx);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }

        // Placed after the cycle check so the Pair wand can still be cycled here while its normal
        // use is left to other handlers.
        if (!isAnyServerWand(held)) return;

        if (!(event.getTarget() instanceof Portal portal)) {
            // Friendly fallback — tell the player how to actually use the wand.
            event.getEntity().displayClientMessage(
                    Component.literal("[" + wandLabel(held)
                            + "] not a portal entity — target a portal to use this wand")
                            .withStyle(ChatFormatting.GRAY),
                    true);
            // A wand click on a non-portal entity is still consumed, so the entity's own
            // interaction does not run.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        if (isDetachWand(held)) {
            handleDetach(event.getEntity(), portal);
        } else if (isInspectorWand(held)) {
            handleInspect(event.getEntity(), portal);
        } else if (isDebugWand(held)) {
            handleDebugMark(event.getEntity(), portal);
        }
        // Reached for any of the three wands once the target is a portal; the click is always
        // consumed.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Right-click while holding a wand at air (no entity in crosshair).
     * Gives a status message so the player knows to point at a portal.
     *
     * <p>Shift+right-click at air cycles the held wand to the next
     * mode, so the player doesn't have to aim at a block to cycle.</p>
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        ItemStack held = event.getItemStack();

        // Shift+right-click at air: cycle modes regardless of what's
        // in the crosshair. Returns SUCCESS to suppress other handlers.
        if (event.getEntity().isShiftKeyDown()) {
            int idx = wandCycleIndex(held);
            if (idx >= 0) {
                cycleHeldWand(event.getEntity(), event.getHand(), idx);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                return;
            }
        }

        // Without sneak the event is not cancelled, so the item's normal use still proceeds after
        // the reminder.
        if (!isAnyServerWand(held)) return;
        event.getEntity().displayClientMessage(
                Component.literal("[" + wandLabel(held)
                        + "] right-click on a portal entity to use")
                        .withStyle(ChatFormatting.GRAY),
                true);
    }

    /**
     * Right-click while holding a wand at a block. Same gesture model as
     * {@link #onEntityInteract}.
     */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        ItemStack held = event.getItemStack();

        // Shift+right-click on a block while holding a wand → cycle mode.
        // Cancel the use event so the held wand's standard block
        // interaction doesn't ALSO fire.
        if (event.getEntity().isShiftKeyDown()) {
            int idx = wandCycleIndex(held);
            if (idx >= 0) {
                cycleHeldWand(event.getEntity(), event.getHand(), idx);
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.SUCCESS);
                try {
                    event.setUseBlock(TriState.FALSE);
                    event.setUseItem(TriState.FALSE);
                } catch (Throwable ignored) {}
                return;
            }
        }

        // As with air clicks, a non-sneak click is not cancelled; the block interaction still runs
        // after the reminder.
        if (!isAnyServerWand(held)) return;
        // For debug + inspector + detach wands, without an entity in
        // the crosshair we have no idea which portal the player wants
        // to act on, so just remind them to aim at one.
        event.getEntity().displayClientMessage(
                Component.literal("[" + wandLabel(held)
                        + "] block-target ignored — right-click a portal entity")
                        .withStyle(ChatFormatting.GRAY),
                true);
    }

    /**
     * The Pair wand is deliberately absent: it cycles, but none of these handlers act on it
     * otherwise.
     */
    private static boolean isAnyServerWand(ItemStack stack) {
        return isDetachWand(stack)
                || isInspectorWand(stack)
                || isDebugWand(stack);
    }

    private static String wandLabel(ItemStack stack) {
        if (isDetachWand(stack)) return "Detach Wand";
        if (isInspectorWand(stack)) return "Inspector Wand";
        if (isDebugWand(stack)) return "Debug Wand";
        return "Wand";
    }

    // ---- Detach ----

    /**
     * Detach logic.
     *
     * <p>For a sub-level attachment with a pair name, every attachment
     * whose pair name matches (case-insensitively) is removed, so
     * detaching either portal of a pair detaches both. An attachment
     * without a pair name removes itself and its recorded return portal.</p>
     *
     * <p>Portals without a sub-level attachment fall back to
     * {@link ContraptionAttachment#detach}.</p>
     */
    private static void handleDetach(Player player, Portal portal) {
        // Sub-level attachment check first.
        Map<UUID, SableAttachment.Attachment> attached = SableAttachment.attachedSnapshot();
        // A sub-level attachment takes precedence. The contraption path is tried only when this
        // lookup finds nothing.
        SableAttachment.Attachment mine = attached.get(portal.getUUID());

        if (mine != null) {
            // Match by pair name.
            String name = mine.pairName;
            List<UUID> toDetach = new ArrayList<>();
            // Matching ids are collected first and removed in a second loop, so the map is never
            // changed while its entry set is being iterated.
            for (Map.Entry<UUID, SableAttachment.Attachment> e : attached.entrySet()) {
                SableAttachment.Attachment p = e.getValue();
                String pName = p.pairName;
                // With no pair name, only this portal and its recorded return portal are removed,
                // and the return portal only if it has its own entry in the map. The count shown
                // is then 1 or 2.
                if (name == null) {
                    // Attachment without a pair name — fall back
                    // to identity, then partner-link.
                    if (e.getKey().equals(portal.getUUID())) toDetach.add(e.getKey());
                    else if (mine.returnPortalId != null
                            && e.getKey().equals(mine.returnPortalId)) {
                        toDetach.add(e.getKey());
                    }
                    continue;
                }
                // equalsIgnoreCase(null) is false, so an unnamed attachment never joins a named
                // pair's removal; "Alpha" and "alpha" count as one pair.
                if (name.equalsIgnoreCase(pName)) {
                    toDetach.add(e.getKey());
                }
            }

            // Mutate state + broadcast removal to clients.
            net.minecraft.server.MinecraftServer server = player.level().getServer();
            for (UUID id : toDetach) {
                // Each removed id is broadcast one by one, and the saved data is marked dirty once
                // after the loop, so a two-portal pair sends two detach packets and a single save
                // request.
                attached.remove(id);
                BridgeNetworking.broadcastDetach(id, server);
            }
            // Marked dirty even when the list is empty, for example an unnamed attachment whose
            // own id is missing from the map.
            com.selsarex.sable.SableSavedData.markDirty();

            String label = name != null ? name : "(unnamed)";
            player.displayClientMessage(
                    Component.literal("Detached pair ")
                            .withStyle(ChatFormatting.YELLOW)
                            .append(Component.literal(label)
                                    .withStyle(ChatFormatting.AQUA))
                            .append(Component.literal(" (" + toDetach.size()
                                    + " portals)")
                                    .withStyle(ChatFormatting.GRAY)),
                    false);
            return;
        }

        // Contraption attachment.
        if (ContraptionAttachment.detach(portal.getUUID())) {
            player.displayClientMessage(
                    Component.literal("Detached from contraption.")
                            .withStyle(ChatFormatting.YELLOW),
                    true);
            return;
        }

        player.displayClientMessage(
                Component.literal("Not attached to any carrier.")
                        .withStyle(ChatFormatting.GRAY),
                true);
    }

    // ---- Inspector ----

    /**
     * Display the portal's location, size, destination, carrier binding
     * and pair info to chat.
     */
    private static void handleInspect(Player player, Portal portal) {
        SableAttachment.Attachment attachment =
                SableAttachment.attachedSnapshot().get(portal.getUUID());
        ContraptionAttachment.Attachment contraptionAtt =
                ContraptionAttachment.attachedSnapshot().get(portal.getUUID());

        Vec3 worldPos = portal.position();
        String dim = portal.level().dimension().location().toString();
        String tag = PortalCarrierTracker.getTag(portal.getUUID());
        // Label precedence: sub-level attachment first, then contraption, then the unattached
        // placeholder.
        String carrierDesc = attachment != null ? attachment.label()
                : (contraptionAtt != null ? contraptionAtt.label()
                   : "(unattached portal)");

        player.displayClientMessage(line(""), false);
        player.displayClientMessage(
                Component.literal("─── ").withStyle(ChatFormatting.DARK_AQUA)
                        .append(Component.literal("[" + tag + "] " + carrierDesc).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD))
                        .append(Component.literal(" ───").withStyle(ChatFormatting.DARK_AQUA)),
                false);
        player.displayClientMessage(kv("Location",
                "%s in %s".formatted(fmtVec(worldPos), dim)), false);
        player.displayClientMessage(kv("Size",
                "%.1f wide × %.1f tall".formatted(portal.getWidth(),
                        portal.getHeight())), false);
        try {
            player.displayClientMessage(kv("Destination", "%s in %s".formatted(
                    fmtVec(portal.getDestPos()),
                    portal.getDestDim().location().toString())), false);
        } catch (Throwable ignored) {}

        // === Contraption, glue or no carrier ===
        if (attachment == null) {
            if (contraptionAtt != null) {
                player.displayClientMessage(line(""), false);
                player.displayClientMessage(
                        Component.literal("Attached to Create contraption ").withStyle(ChatFormatting.GRAY)
                                .append(Component.literal(shortId(contraptionAtt.contraptionEntityId))
                                        .withStyle(ChatFormatting.WHITE)),
                        false);
                if (contraptionAtt.localPos != null) {
                    double dist = contraptionAtt.localPos.length();
                    player.displayClientMessage(
                            kv("  Anchor (contraption-local)", fmtVec(contraptionAtt.localPos)
                                    + "  " + faded("|" + "%.2f".formatted(dist) + "m from anchor|")),
                            false);
                }
            } else {
                // Glue bindings are consulted only for portals with neither a sub-level nor a
                // contraption attachment.
                BlockPos glue = PortalCarrierTracker.getGlueBinding(portal.getUUID());
                if (glue != null) {
                    player.displayClientMessage(line(""), false);
                    player.displayClientMessage(
                            Component.literal("Glued to vanilla block at ").withStyle(ChatFormatting.GRAY)
                                    .append(Component.literal("(%d, %d, %d)".formatted(glue.getX(), glue.getY(), glue.getZ()))
                                            .withStyle(ChatFormatting.WHITE)),
                            false);
                } else {
                    player.displayClientMessage(
                            Component.literal("(this portal is not attached to any carrier)")
                                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                            false);
                }
            }
            // Portals without a sub-level attachment can be solo. Tell the user.
            try {
                // Solo status is shown only for portals without a sub-level attachment; a failing
                // check simply omits the hint.
                if (PortalCarrierTracker.isSolo(portal, player.level().getServer())) {
                    player.displayClientMessage(line(""), false);
                    player.displayClientMessage(
                            Component.literal("[SOLO] no return-pointing partner at destination")
                                    .withStyle(ChatFormatting.RED),
                            false);
                    player.displayClientMessage(
                            Component.literal("  Try: ").withStyle(ChatFormatting.GRAY)
                                    .append(Component.literal("/iplsable regenerate " + portal.getUUID())
                                            .withStyle(ChatFormatting.AQUA))
                                    .append(Component.literal(" \u00e2\u20ac\u201d spawns partner at destination")
                                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)),
                            false);
                }
            } catch (Throwable ignored) {}
            return;
        }

        // Sub-level attachment: show the sub-level id and local anchor.
        player.displayClientMessage(line(""), false);
        player.displayClientMessage(
                Component.literal("Attached to sub-level ").withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(shortId(attachment.subId)).withStyle(ChatFormatting.WHITE)),
                false);
        if (attachment.localPos != null) {
            double dist = attachment.localPos.length();
            player.displayClientMessage(
                    kv("  Anchor (sub-local)", fmtVec(attachment.localPos)
                            + "  " + faded("|" + "%.2f".formatted(dist) + "m from sub origin|")),
                    false);
        }

        // --- Pair binding + partner sanity check ---
        if (attachment.pairName != null) {
            String mineLabel = attachment.label();
            String otherLabel = "(unknown)";
            String otherCheck;
            // The partner is resolved only through returnPortalId, not by searching for the pair
            // name.
            if (attachment.returnPortalId != null) {
                SableAttachment.Attachment other =
                        SableAttachment.attachedSnapshot().get(attachment.returnPortalId);
                if (other != null) {
                    otherLabel = other.label();
                    if (other.subId.equals(attachment.subId)) {
                        otherCheck = "(same sub-level)";
                    } else {
                        otherCheck = "(different sub-level " + shortId(other.subId) + ")";
                    }
                } else {
                    otherCheck = ChatFormatting.RED + "(NO ATTACHMENT — partner is unattached!)";
                }
            } else {
                otherCheck = ChatFormatting.YELLOW + "(no partner recorded)";
            }
            player.displayClientMessage(line(""), false);
            player.displayClientMessage(kv("Pair", attachment.pairName), false);
            player.displayClientMessage(kv("  This side", mineLabel), false);
            player.displayClientMessage(
                    Component.literal("  Other side: ").withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(otherLabel).withStyle(ChatFormatting.WHITE))
                            .append(Component.literal(" " + otherCheck).withStyle(ChatFormatting.GRAY)),
                    false);
        }
    }

    /**
     * Auto-incrementing mark counter. Gives every debug-wand mark a
     * monotonically-increasing number so the user can match a visual
     * observation to a specific log block. Starts over whenever the
     * class is loaded again.
     */
    private static final java.util.concurrent.atomic.AtomicInteger MARK_COUNTER =
            new java.util.concurrent.atomic.AtomicInteger(0);

    /**
     * True when {@code -Dselsarex.debug_mark.compact=true} was
     * passed at JVM start. In compact mode each mark emits one summary
     * line plus an optional carrier-history line.
     */
    private static boolean isCompactMode() {
        // Read on every mark rather than cached, so a property set while the server runs takes
        // effect on the next mark. Any value other than "true" (case-insensitive), including
        // absence, selects the verbose report.
        return "true".equalsIgnoreCase(
                System.getProperty("selsarex.debug_mark.compact", "false"));
    }

    /**
     * Debug-wand action handler. Composes an ASCII-bordered report:
     * <ol>
     *   <li>Header (mark #, time, target label, who marked)
     *   <li>Carrier history — last 3 tags from {@link PortalCarrierTracker}
     *   <li>This portal's identity (pair label, UUID, dim, world pos, size, destination)
     *   <li>Orientation (live axes, normal, pitch/yaw, quaternions)
     *   <li>Attachment info (sub-id, sub-local anchor and axes, pair name, suffix)
     *   <li>Partner attachment — sub-id comparison
     *   <li>Diagnosis hints (missing partner, different sub-levels, bad axes, solo)
     *   <li>Partner portal entity, if loaded — live transform + pointing-back check
     * </ol>
     *
     * <p>Output goes to both chat AND a file at
     * {@code logs/iplsable-debug-marks.log} (append-only). Set VM flag
     * {@code -Dselsarex.debug_mark.compact=true} to switch to a
     * short format instead.</p>
     */
    private static void handleDebugMark(Player player, Portal portal) {
        // === Gather every observable property up front ===
        Map<UUID, SableAttachment.Attachment> attached =
                SableAttachment.attachedSnapshot();
        SableAttachment.Attachment myAtt = attached.get(portal.getUUID());
        SableAttachment.Attachment partnerAtt = null;
        if (myAtt != null && myAtt.returnPortalId != null) {
            partnerAtt = attached.get(myAtt.returnPortalId);
        }
        // A failing solo check is treated as not solo, so the report still gets written.
        boolean solo = false;
        try {
            solo = PortalCarrierTracker.isSolo(portal, player.level().getServer());
        } catch (Throwable ignored) {}
        Portal partnerEntity = null;
        // The partner entity is looked up only through this side's returnPortalId. A portal
        // without a sub-level attachment never gets a live-partner section.
        if (myAtt != null && myAtt.returnPortalId != null) {
            partnerEntity = findPortalEntity(player, myAtt.returnPortalId);
        }

        // The number is taken before the compact/verbose split, so both formats consume a mark
        // number. incrementAndGet makes the first mark #1 and gives concurrent marks distinct
        // numbers.
        int markNumber = MARK_COUNTER.incrementAndGet();
        boolean compact = isCompactMode();

        // === Build the report ===
        StringBuilder sb = new StringBuilder(2048);
        String label = myAtt != null ? myAtt.label() : "(unattached)";
        String tag = PortalCarrierTracker.getTag(portal.getUUID());
        String soloMark = solo ? " [SOLO]" : "";
        String titleLine = "iplsable debug-wand mark #" + markNumber
                + " \u00e2\u20ac\u201d [" + tag + "]" + soloMark + " " + label;

        // Compact mode writes the same file but leaves out the author and every section after
        // history.
        if (compact) {
            // === COMPACT MODE: one summary line + optional history ===
            sb.append("[").append(LocalDateTime.now().format(STAMP)).append("] ")
                    .append("mark #").append(markNumber)
                    .append(" [").append(tag).append("]")
                    .append(soloMark)
                    .append(" ").append(label)
                    .append(" @ ").append(fmtVec(portal.position()))
                    .append(" in ").append(portal.level().dimension().location())
                    .append('\n');
            // Compressed history right after
            String histStr = formatCompressedHistory(portal.getUUID());
            if (!histStr.isEmpty()) {
                sb.append("  carrier history: ").append(histStr).append('\n');
            }
            sb.append('\n');
            // Single-shot write & ack
            writeAndAck(player, markNumber, label, soloMark, sb);
            return;
        }

        appendHeader(sb, titleLine);
        sb.append("Time     : ").append(LocalDateTime.now().format(STAMP)).append('\n');
        sb.append("Marked by: ").append(player.getName().getString()).append('\n');
        sb.append('\n');

        // === HISTORY (last 3 transitions, compressed) ===
        appendSection(sb, "HISTORY (carrier transitions)");
        // Holds at most the last 3 recorded carrier types, oldest first, which is why the last
        // element is read as the most recent.
        List<PortalCarrierTracker.CarrierType> history =
                PortalCarrierTracker.getCompressedHistory(portal.getUUID(), 3);
        if (history.isEmpty()) {
            sb.append("  ( no transitions recorded yet \u00e2\u20ac\u201d tracker scans every 10 ticks; ");
            sb.append("portal may be too new )\n");
        } else {
            StringBuilder histLine = new StringBuilder("  ");
            for (int i = 0; i < history.size(); i++) {
                if (i > 0) histLine.append(" \u00e2\u2020' ");
                histLine.append("[").append(history.get(i).tag).append("]");
            }
            histLine.append("    (current: [").append(tag).append("])");
            sb.append(histLine).append('\n');

            // Anomaly: the portal dropped straight from a sub-level or
            // contraption carrier to independent.
            if (history.get(history.size() - 1)
                        == PortalCarrierTracker.CarrierType.INDEPENDENT
                        && history.size() >= 2) {
                PortalCarrierTracker.CarrierType prev =
                        history.get(history.size() - 2);
                if (prev == PortalCarrierTracker.CarrierType.SUBLEVEL
                        || prev == PortalCarrierTracker.CarrierType.CONTRAPTION) {
                    sb.append("  \u00e2\u2013\u00b6 unbinding error: last transition was [")
                            .append(prev.tag)
                            .append("] \u00e2\u2020' [I] without going through [M].\n");
                }
            }
        }
        sb.append('\n');

        // === PORTAL identity + transform (always shown) ===
        appendSection(sb, "PORTAL");
        sb.append(kvLog("Pair label", label));
        sb.append(kvLog("Entity id", shortId(portal.getUUID()) + "   "
                + faintFull(portal.getUUID())));
        sb.append(kvLog("Dimension", portal.level().dimension().location().toString()));
        sb.append(kvLog("World pos", fmtVec(portal.position())));
        sb.append(kvLog("Size", "%.2f wide × %.2f tall"
                .formatted(portal.getWidth(), portal.getHeight())));
        // Destination and each orientation block have separate try blocks, so one failing getter
        // drops only its own line.
        try {
            sb.append(kvLog("Destination", fmtVec(portal.getDestPos()) + " in "
                    + portal.getDestDim().location()));
        } catch (Throwable ignored) {}
        // The accessor cast and calls sit in their own try, so a portal that lacks the accessor
        // only loses these two lines, not the whole report.
        try {
            Vec3 axisW =
                    ((com.selsarex.mixin.PortalAxisAccessor) portal).ipl$getAxisW();
            Vec3 axisH =
                    ((com.selsarex.mixin.PortalAxisAccessor) portal).ipl$getAxisH();
            if (axisW != null) sb.append(kvLog("Live axisW (world)", fmtVec4(axisW)));
            if (axisH != null) sb.append(kvLog("Live axisH (world)", fmtVec4(axisH)));
        } catch (Throwable ignored) {}
        try {
            Vec3 n = portal.getNormal();
            if (n != null) {
                sb.append(kvLog("Normal (world)", fmtVec4(n)));
                // Yaw is atan2(-x, z) and pitch is asin(-y) of the normal. Normal (0, 0, 1) gives
                // yaw 0 and pitch 0, (-1, 0, 0) gives yaw +90, and (0, 1, 0) gives pitch -90.
                double yawDeg = Math.toDegrees(Math.atan2(-n.x, n.z));
                double pitchDeg = Math.toDegrees(Math.asin(-n.y));
                sb.append(kvLog("Pitch / Yaw (\u00c2\u00b0)",
                        "pitch=%+.2f   yaw=%+.2f".formatted(pitchDeg, yawDeg)));
            }
        } catch (Throwable ignored) {}
        try {
            DQuaternion q =
                    portal.getOrientationRotation();
            if (q != null) {
                sb.append(kvLog("Orientation (quat)",
                        "(x=%.4f, y=%.4f, z=%.4f, w=%.4f)".formatted(
                                q.x, q.y, q.z, q.w)));
            }
        } catch (Throwable ignored) {}
        try {
            DQuaternion q = portal.getRotationD();
            if (q != null) {
                sb.append(kvLog("RotR (cross-portal)", "(x=%.4f, y=%.4f, z=%.4f, w=%.4f)"
                        .formatted(q.x, q.y, q.z, q.w)));
            }
        } catch (Throwable ignored) {}
        sb.append('\n');

        // === ATTACHMENT (this side) ===
        if (myAtt == null) {
            appendSection(sb, "ATTACHMENT");
            // Written without kvLog, so in the chat mirror this line goes to the gray fallback.
            sb.append("  ( none — portal is NOT Phase3-attached to any sub-level )\n\n");
        } else {
            appendSection(sb, "ATTACHMENT");
            sb.append(kvLog("Sub-level id", shortId(myAtt.subId)
                    + "   " + faintFull(myAtt.subId)));
            if (myAtt.localPos != null) {
                double dist = myAtt.localPos.length();
                sb.append(kvLog("Anchor (sub-local)", fmtVec(myAtt.localPos)
                        + "   |%.2fm from sub origin|".formatted(dist)));
            }
            if (myAtt.localAxisW != null) {
                sb.append(kvLog("Width axis (sub-local)", fmtVec4(myAtt.localAxisW)));
            }
            if (myAtt.localAxisH != null) {
                sb.append(kvLog("Height axis (sub-local)", fmtVec4(myAtt.localAxisH)));
            }
            if (myAtt.pairName != null) {
                sb.append(kvLog("Pair name", myAtt.pairName
                        + "   (suffix #" + myAtt.pairSuffix + ")"));
            }
            sb.append('\n');

            // === PARTNER (side B) ===
            appendSection(sb, "PARTNER");
            if (myAtt.returnPortalId == null) {
                sb.append("  ( no partner recorded on this attachment )\n");
            } else {
                sb.append(kvLog("Entity id", shortId(myAtt.returnPortalId)
                        + "   " + faintFull(myAtt.returnPortalId)));
                if (partnerAtt != null) {
                    sb.append(kvLog("Pair label", partnerAtt.label()));
                    // A sub-level match is decided by equals on the ids, independent of pair name
                    // or suffix.
                    boolean sameSub = partnerAtt.subId.equals(myAtt.subId);
                    sb.append(kvLog("Sub-level id", shortId(partnerAtt.subId)
                            + (sameSub ? "   (SAME as this side)"
                                       : "   (DIFFERENT sub-level)")));
                    if (partnerAtt.localPos != null) {
                        double dist = partnerAtt.localPos.length();
                        sb.append(kvLog("Anchor (sub-local)", fmtVec(partnerAtt.localPos)
                                + "   |%.2fm from sub origin|".formatted(dist)));
                    }
                } else {
                    sb.append("  Status      : MISSING — partner uuid is set but no Attachment record exists\n");
                    sb.append("                (likely partner was unloaded, killed, or never persisted)\n");
                }
            }
            sb.append('\n');

            // === ANOMALY FLAGS ===
            appendSection(sb, "DIAGNOSIS HINTS");
            int hints = 0;
            if (myAtt.returnPortalId != null && partnerAtt == null) {
                sb.append("  - Partner attachment is missing. Pair desync likely.\n");
                hints++;
            }
            if (partnerAtt != null && !partnerAtt.subId.equals(myAtt.subId)) {
                sb.append("  - Sides are attached to different sub-levels (legitimate for cross-ship\n");
                sb.append("    portals; suspicious if you expected one carrier).\n");
                hints++;
            }
            if (myAtt.localAxisW != null) {
                double wlen = myAtt.localAxisW.length();
                // Tolerance is 0.01 on the length: 1.005 passes, 1.02 is reported.
                if (Math.abs(wlen - 1.0) > 0.01) {
                    sb.append("  - Width axis is not unit-length (")
                            .append(String.format("%.4f", wlen))
                            .append("). Stored attachment may be corrupt.\n");
                    hints++;
                }
            }
            if (myAtt.localAxisH != null) {
                double hlen = myAtt.localAxisH.length();
                if (Math.abs(hlen - 1.0) > 0.01) {
                    sb.append("  - Height axis is not unit-length (")
                            .append(String.format("%.4f", hlen))
                            .append("). Stored attachment may be corrupt.\n");
                    hints++;
                }
            }
            if (myAtt.localAxisW != null && myAtt.localAxisH != null) {
                double dot = myAtt.localAxisW.dot(myAtt.localAxisH);
                // For unit axes a |dot| of 0.05 is about 87.1 degrees, so the hint fires once the
                // angle is roughly 2.9 degrees or more away from a right angle.
                if (Math.abs(dot) > 0.05) {
                    sb.append("  - Width and height axes are not orthogonal (dot=")
                            .append(String.format("%.4f", dot))
                            .append("). Portal frame will be skewed.\n");
                    hints++;
                }
            }
            if (solo) {
                sb.append("  - SOLO: no return-pointing Portal entity at this portal's destination.\n");
                sb.append("    Try: /iplsable regenerate ").append(portal.getUUID())
                        .append("    (recreates partner at the original mapped position)\n");
                hints++;
            }
            // The counter only decides whether the placeholder line appears.
            if (hints == 0) {
                sb.append("  ( no obvious anomalies detected — describe the visual issue below )\n");
            }
            sb.append('\n');
        }

        // === PARTNER PORTAL ENTITY (live, if loaded) ===
        // The Portal on the OTHER side of the pair. Mostly the same fields
        // as "PORTAL" above, so the two halves can be diffed in the log.
        if (partnerEntity != null) {
            appendSection(sb, "PARTNER PORTAL (live entity)");
            sb.append(kvLog("Carrier tag",
                    "[" + PortalCarrierTracker.getTag(partnerEntity.getUUID()) + "]"));
            sb.append(kvLog("Entity id", shortId(partnerEntity.getUUID())
                    + "   " + faintFull(partnerEntity.getUUID())));
            sb.append(kvLog("Dimension", partnerEntity.level().dimension().location().toString()));
            sb.append(kvLog("World pos", fmtVec(partnerEntity.position())));
            try {
                sb.append(kvLog("Destination", fmtVec(partnerEntity.getDestPos()) + " in "
                        + partnerEntity.getDestDim().location()));
            } catch (Throwable ignored) {}
            try {
                Vec3 axisW =
                        ((com.selsarex.mixin.PortalAxisAccessor) partnerEntity).ipl$getAxisW();
                Vec3 axisH =
                        ((com.selsarex.mixin.PortalAxisAccessor) partnerEntity).ipl$getAxisH();
                if (axisW != null) sb.append(kvLog("Live axisW (world)", fmtVec4(axisW)));
                if (axisH != null) sb.append(kvLog("Live axisH (world)", fmtVec4(axisH)));
            } catch (Throwable ignored) {}
            try {
                Vec3 n = partnerEntity.getNormal();
                if (n != null) {
                    sb.append(kvLog("Normal (world)", fmtVec4(n)));
                    double yawDeg = Math.toDegrees(Math.atan2(-n.x, n.z));
                    double pitchDeg = Math.toDegrees(Math.asin(-n.y));
                    sb.append(kvLog("Pitch / Yaw (\u00c2\u00b0)",
                            "pitch=%+.2f   yaw=%+.2f".formatted(pitchDeg, yawDeg)));
                }
            } catch (Throwable ignored) {}
            try {
                DQuaternion q =
                        partnerEntity.getOrientationRotation();
                if (q != null) {
                    sb.append(kvLog("Orientation (quat)",
                            "(x=%.4f, y=%.4f, z=%.4f, w=%.4f)".formatted(
                                    q.x, q.y, q.z, q.w)));
                }
            } catch (Throwable ignored) {}
            // Pointing-back sanity check: does partner's destPos match
            // this portal's position?
            try {
                Vec3 partnerDest = partnerEntity.getDestPos();
                if (partnerDest != null) {
                    // distanceToSqr below 4.0 means the partner's destination is within 2 blocks
                    // of this portal. The dimension must also match, or the pair counts as not
                    // pointing back.
                    boolean pointingBack = partnerDest.distanceToSqr(portal.position()) < 4.0
                            && partnerEntity.getDestDim().equals(portal.level().dimension());
                    sb.append(kvLog("Points back at this",
                            (pointingBack ? "yes  (this pair is biway-consistent)"
                                          : "NO   (partner's destination \u00e2\u2030  this portal's position)")));
                }
            } catch (Throwable ignored) {}
            sb.append('\n');
        } else if (myAtt != null && myAtt.returnPortalId != null) {
            appendSection(sb, "PARTNER PORTAL (live entity)");
            sb.append("  ( partner Portal entity not found in any loaded level )\n");
            sb.append("  Try: /iplsable regenerate ").append(portal.getUUID()).append('\n');
            sb.append('\n');
        }

        appendDivider(sb);
        sb.append('\n');

        // === Write/ack ===
        writeAndAck(player, markNumber, label, soloMark, sb);
    }

    /**
     * Shared file-write + chat-ack path for both verbose and compact
     * mark formats. The report is mirrored to chat line by line, with
     * dividers, time and author lines skipped.
     */
    private static void writeAndAck(Player player, int markNumber, String label,
                                     String soloMark, StringBuilder sb) {
        try {
            // Relative path, resolved against the server's working directory. Directories are
            // created on demand, and the file is appended to, never truncated.
            Path logPath = Path.of("logs", "iplsable-debug-marks.log");
            if (logPath.getParent() != null) {
                Files.createDirectories(logPath.getParent());
            }
            Files.writeString(logPath, sb.toString(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Throwable t) {
            player.displayClientMessage(
                    Component.literal("debug-mark: failed to write log: " + t)
                            .withStyle(ChatFormatting.RED),
                    false);
        }
        player.displayClientMessage(
                Component.literal("Debug-marked mark #" + markNumber + " ")
                        .withStyle(ChatFormatting.RED)
                        .append(Component.literal(label + soloMark)
                                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD))
                        .append(Component.literal(" \u00e2\u20ac\u201d logged to logs/iplsable-debug-marks.log")
                                .withStyle(ChatFormatting.GRAY)),
                false);
        // Mirror the report to chat: section titles in gold, key/value
        // lines split at the first colon, hint lines in red.
        String body = sb.toString();
        // The chat mirror works only from the report text. Renaming a section title, or a line
        // that begins with "Time", "Marked by", "=====" or "-", changes how that line is styled or
        // whether it is shown at all.
        for (String line : body.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            if (trimmed.startsWith("=====")) continue;
            // Only "Time" and "Marked by" lines are dropped. The compact summary line starts with
            // "[" and always reaches chat.
            if (trimmed.startsWith("Time") || trimmed.startsWith("Marked by")) continue;
            // Matching is case-sensitive on the start of the line, so "PARTNER" also covers
            // "PARTNER PORTAL (live entity)", while "Pair label" and "Points back at this" fall
            // through to the key/value branch.
            if (trimmed.startsWith("PORTAL") || trimmed.startsWith("ATTACHMENT")
                    || trimmed.startsWith("PARTNER") || trimmed.startsWith("HISTORY")
                    || trimmed.startsWith("DIAGNOSIS")) {
                player.displayClientMessage(
                        Component.literal(trimmed).withStyle(ChatFormatting.GOLD),
                        false);
            } else if (trimmed.indexOf(':') > 0 && trimmed.indexOf(':') < trimmed.length() - 1) {
                String key = trimmed.substring(0, trimmed.indexOf(':')).trim();
                String val = trimmed.substring(trimmed.indexOf(':') + 1).trim();
                player.displayClientMessage(
                        Component.literal("  " + key + ": ").withStyle(ChatFormatting.GRAY)
                                .append(Component.literal(val).withStyle(ChatFormatting.WHITE)),
                        false);
            } else if (trimmed.startsWith("-") || trimmed.startsWith("\u00e2\u2013\u00b6")
                    || trimmed.startsWith(">>>")) {
                player.displayClientMessage(
                        Component.literal("  " + trimmed).withStyle(ChatFormatting.RED),
                        false);
            } else {
                player.displayClientMessage(
                        Component.literal("  " + trimmed).withStyle(ChatFormatting.GRAY),
                        false);
            }
        }
    }

    /**
     * Format the last-N compressed history as a single-line arrow chain
     * for compact mode. Returns empty string when no history recorded.
     */
    private static String formatCompressedHistory(UUID portalId) {
        // Uses the same limit of 3 and the same separator as the verbose history line, so both
        // formats show the same chain.
        List<PortalCarrierTracker.CarrierType> hist =
                PortalCarrierTracker.getCompressedHistory(portalId, 3);
        if (hist.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hist.size(); i++) {
            if (i > 0) sb.append(" \u00e2\u2020' ");
            sb.append("[").append(hist.get(i).tag).append("]");
        }
        return sb.toString();
    }

    /**
     * Search for a {@link Portal} entity by UUID across every loaded
     * {@link net.minecraft.server.level.ServerLevel} on the calling
     * server. Returns null if no portal with that id is currently loaded.
     */
    private static Portal findPortalEntity(Player player, UUID id) {
        // A null server, as on a client-side level, means no search is made.
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        if (server == null) return null;
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
            net.minecraft.world.entity.Entity e = level.getEntity(id);
            // The first level holding an entity with this id decides. An entity with that id that
            // is not a Portal is skipped, and the search moves on to the next level.
            if (e instanceof Portal p) return p;
        }
        return null;
    }

    private static Component line(String s) {
        return Component.literal(s);
    }

    private static Component kv(String key, String value) {
        return Component.literal(key + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(value).withStyle(ChatFormatting.WHITE));
    }

    /** Wrap text in the gray formatting code, resetting afterwards. */
    private static String faded(String s) {
        // The reset code is appended so the gray does not carry into text that follows.
        return "§7" + s + "§r";
    }

    // ---- Formatting helpers ----

    private static String fmtVec(Vec3 v) {
        if (v == null) return "(null)";
        // String.format uses the default locale, so the decimal separator in reports follows the
        // server's locale.
        return String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    /** Higher-precision variant for orientation axes. */
    private static String fmtVec4(Vec3 v) {
        if (v == null) return "(null)";
        return String.format("(%.4f, %.4f, %.4f)", v.x, v.y, v.z);
    }

    /**
     * Takes the first 8 characters of the canonical form, for example "123e4567" from
     * "123e4567-e89b-12d3-a456-426614174000". Null shows as "(none)".
     */
    private static String shortId(UUID id) {
        if (id == null) return "(none)";
        return id.toString().substring(0, 8);
    }

    /**
     * Null yields an empty string, so the line shows only the short id.
     */
    private static String faintFull(UUID id) {
        return id != null ? "[" + id + "]" : "";
    }

    /** Render one ASCII key-value line for the log file. */
    private static String kvLog(String key, String value) {
        // Pads the key to 20 columns so values line up in the log. %n is the platform line
        // separator, which the chat mirror's \r?\n split handles.
        return String.format("  %-20s : %s%n", key, value);
    }

    private static void appendHeader(StringBuilder sb, String title) {
        appendDivider(sb);
        sb.append("  ").append(title).append('\n');
        appendDivider(sb);
    }

    private static void appendDivider(StringBuilder sb) {
        sb.append("================================================================\n");
    }

    private static void appendSection(StringBuilder sb, String name) {
        sb.append(name).append('\n');
    }

    // ---- Wand identity checks ----

    private static boolean isDetachWand(ItemStack stack) {
        // Any exception while resolving the item counts as "not this wand".
        try { return stack.is(BridgeItems.PORTAL_DETACH_WAND.get()); } catch (Throwable t) { return false; }
    }

    private static boolean isInspectorWand(ItemStack stack) {
        try { return stack.is(BridgeItems.PORTAL_INSPECTOR_WAND.get()); } catch (Throwable t) { return false; }
    }

    private static boolean isDebugWand(ItemStack stack) {
        try { return stack.is(BridgeItems.PORTAL_DEBUG_WAND.get()); } catch (Throwable t) { return false; }
    }
}

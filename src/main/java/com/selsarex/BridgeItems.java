package com.selsarex;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mod-specific items: the portal wands (pair, detach, inspector and
 * debug-mark), added to the vanilla "Tools &amp; Utilities" creative tab.
 */
public final class BridgeItems {

    /**
     * Registers under the "selsarex" namespace, so item ids are "selsarex:<name>". The
     * entries below resolve only after register(modBus) hooks this register onto the mod bus.
     */
    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("selsarex");

    /**
     * Portal pair wand. Right-click a portal to pin its pair, a sub-level
     * block to pin all its portals, or the air to clear all pins.
     */
    public static final DeferredItem<Item> PORTAL_PAIR_WAND = ITEMS.register(
        "portal_pair_wand",
        () -> new WandItem(
            pairWandProps(),
            (l) -> {
                l.add(grey("Right-click portal: pin its pair"));
                l.add(grey("Right-click sub-level block: pin all its portals"));
                l.add(grey("Right-click in air: clear all pins"));
                // The pin summary is appended after the fixed lines so it always trails them. It
                // adds nothing when there are no pins or when any lookup fails.
                appendPinSummary(l);
            }
        )
    );

    /**
     * Manual unbind wand. Right-click an attached portal to detach the pair.
     */
    public static final DeferredItem<Item> PORTAL_DETACH_WAND = ITEMS.register(
        "portal_detach_wand",
        () -> new WandItem(
            wandProps(),
            (l) -> l.add(grey("Right-click attached portal: detach the pair"))
        )
    );

    /**
     * Inspector wand. Right-click an attached portal to print its info
     * to chat.
     */
    public static final DeferredItem<Item> PORTAL_INSPECTOR_WAND = ITEMS.register(
        "portal_inspector_wand",
        () -> new WandItem(
            wandProps(),
            (l) -> l.add(grey("Right-click attached portal: print info to chat"))
        )
    );

    /**
     * Debug-mark wand. Right-click a portal to mark it as broken and log
     * a diagnostic; right-click in air to clear all marks.
     */
    public static final DeferredItem<Item> PORTAL_DEBUG_WAND = ITEMS.register(
        "portal_debug_wand",
        () -> new WandItem(
            wandProps(),
            (l) -> {
                l.add(grey("Right-click portal: mark as broken + log diagnostic"));
                l.add(grey("Right-click in air: clear all marks"));
                appendDebugMarkSummary(l);
            }
        )
    );

    /**
     * Both hooks are needed. The creative-tab listener calls get() on each DeferredItem, which
     * works only once ITEMS has been attached to the same mod bus.
     */
    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(BridgeItems::onBuildCreativeTab);
    }

    /**
     * Add the wands to the "Tools &amp; Utilities" tab.
     */
    public static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent e) {
        // This event fires once per tab. Only the vanilla tools tab receives the wands, in the
        // order of the accept calls below.
        if (e.getTabKey().equals(TOOLS_TAB)) {
            e.accept(PORTAL_PAIR_WAND.get());
            e.accept(PORTAL_DETACH_WAND.get());
            e.accept(PORTAL_INSPECTOR_WAND.get());
            e.accept(PORTAL_DEBUG_WAND.get());
        }
    }

    /**
     * Vanilla tab key in the default namespace. It is initialised at class load, before any
     * tab-building event can reach the listener above.
     */
    private static final net.minecraft.resources.ResourceKey<CreativeModeTab> TOOLS_TAB =
        net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB,
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("tools_and_utilities")
        );

    /**
     * One wand per slot. The glint is forced on even though the item carries no enchantments.
     */
    private static Item.Properties wandProps() {
        return new Item.Properties()
            .stacksTo(1)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
    }

    /**
     * Pair wand properties - {@code durability(4)} plus the forced
     * enchantment glint.
     */
    private static Item.Properties pairWandProps() {
        // Durability 4 gives the pair wand a damage bar. Damageable items are limited to a stack
        // of one, so no stacksTo call is needed here.
        return new Item.Properties()
            .durability(4)
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, Boolean.TRUE);
    }

    private static net.minecraft.network.chat.Component grey(String s) {
        return net.minecraft.network.chat.Component.literal(s)
            .withStyle(net.minecraft.ChatFormatting.GRAY);
    }

    /**
     * Append the "Pins: N portal(s) across M pair(s)" summary plus the
     * pair names to the wand tooltip. Reflective so BridgeItems doesn't
     * depend on the client classes directly; any failure leaves the
     * tooltip as it is.
     */
    private static void appendPinSummary(List<net.minecraft.network.chat.Component> list) {
        try {
            // Resolved by name at tooltip time. If the class cannot be loaded, the exception lands
            // in the catch below.
            Class<?> handlerCls = Class.forName("com.selsarex.network.client.PortalPairWandHandler");
            @SuppressWarnings("unchecked")
            java.util.Set<java.util.UUID> pinned =
                (java.util.Set<java.util.UUID>) handlerCls.getMethod("snapshotPinned").invoke(null);
            // With no pins, nothing is appended, not even the blank separator line.
            if (pinned == null || pinned.isEmpty()) return;
            Class<?> tracker = Class.forName("com.selsarex.network.client.ClientFluidTracker");
            java.lang.reflect.Method get = tracker.getMethod("getClientAttachment", java.util.UUID.class);
            // A LinkedHashSet drops duplicate pair names and keeps first-seen order. For example,
            // three pinned portals named A, A and B give "3 portal(s) across 2 pair(s)".
            java.util.Set<String> names = new java.util.LinkedHashSet<>();
            for (java.util.UUID u : pinned) {
                Object att = get.invoke(null, u);
                // A pinned portal with no client attachment or an empty pair name still counts
                // toward N, but not toward M.
                if (att == null) continue;
                String pair = (String) att.getClass().getField("pairName").get(att);
                if (pair != null && !pair.isEmpty()) names.add(pair);
            }
            // A blank line separates the summary from the usage lines.
            list.add(net.minecraft.network.chat.Component.literal(""));
            list.add(net.minecraft.network.chat.Component.literal(
                "Pins: " + pinned.size() + " portal(s)"
                + (names.isEmpty() ? "" : " across " + names.size() + " pair(s)")
            ).withStyle(net.minecraft.ChatFormatting.AQUA));
            if (!names.isEmpty()) {
                String joined = String.join(", ", names);
                // Capped at 60 characters: 57 kept plus "...". A 75-character list is shown as its
                // first 57 characters followed by the ellipsis.
                if (joined.length() > 60) joined = joined.substring(0, 57) + "...";
                list.add(net.minecraft.network.chat.Component.literal("  " + joined)
                    .withStyle(net.minecraft.ChatFormatting.DARK_AQUA));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Append a "Marks active" tail line to the wand tooltip if any
     * portal currently has a debug mark. Mirrors
     * {@link #appendPinSummary} and is reflective for the same reason.
     */
    private static void appendDebugMarkSummary(List<net.minecraft.network.chat.Component> list) {
        try {
            Class<?> markCls = Class.forName("com.selsarex.network.client.PortalDebugMarkClient");
            // A null or false result adds nothing to the tooltip.
            Boolean any = (Boolean) markCls.getMethod("hasAnyMarks").invoke(null);
            if (any == null || !any.booleanValue()) return;
            list.add(net.minecraft.network.chat.Component.literal(""));
            list.add(net.minecraft.network.chat.Component.literal(
                "Marks active \u00e2\u20ac\u201d see logs/iplsable-debug-marks.log"
            ).withStyle(net.minecraft.ChatFormatting.RED));
        } catch (Throwable ignored) {
        }
    }
}

/*
 * Sends each player who logs in a chat message with the release version and a clickable update
 * link. register() must be called once to hook the login handler onto the game event bus. Any
 * failure while building or sending the message is swallowed, so login carries on.
 */
package com.selsarex;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Welcome message on player login. Points users at the Modrinth page so
 * they can check for updates (2.0 will be the first official release at
 * this URL).
 *
 * <p>Defensive — never throws, never blocks login.
 */
public final class BridgeWelcomeMessage {

    /** Release version shown in the welcome message. */
    public static final String VERSION = "1.7.10";

    /**
     * The same constant is both the visible link text and the click target, so changing it updates
     * both.
     */
    public static final String UPDATE_URL = "https://modrinth.com/mod/immersivesablebridge";

    public static void register() {
        // Hooks the handler in by method reference, so the annotation on it is not what registers
        // it.
        NeoForge.EVENT_BUS.addListener(BridgeWelcomeMessage::onPlayerLoggedIn);
    }

    @SubscribeEvent
    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent evt) {
        // Only a ServerPlayer can be sent a system message here, so any other player entity is
        // skipped.
        if (!(evt.getEntity() instanceof ServerPlayer sp)) return;
        try {
            // Shows the link blue and underlined, opens the URL on click and shows a hover
            // tooltip.
            Style linkStyle = Style.EMPTY
                .withColor(ChatFormatting.BLUE)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, UPDATE_URL))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Open Modrinth page")));

            // Builds the message from separately styled parts, so each colour applies only to its
            // own segment.
            Component msg = Component.empty()
                .append(Component.literal("[IPL Sable Bridge v" + VERSION + "] ").withStyle(ChatFormatting.AQUA))
                .append(Component.literal("pre-2.0 release. Check for updates: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(UPDATE_URL).withStyle(linkStyle))
                .append(Component.literal("  ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal("(2.0 will be the first official release at this link.)")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));

            // A throw while building or sending is caught below and ignored, so the message can
            // never stop a login.
            sp.sendSystemMessage(msg);
        } catch (Throwable ignored) {}
    }
}

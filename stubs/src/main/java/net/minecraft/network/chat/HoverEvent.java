// Stand-in for Minecraft (HoverEvent): the tooltip text shown over a chat part.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action action;
    private final Component value;

    public HoverEvent(Action action, Component value) {
        this.action = action;
        this.value = value;
    }

    public enum Action {
        SHOW_TEXT
    }
}

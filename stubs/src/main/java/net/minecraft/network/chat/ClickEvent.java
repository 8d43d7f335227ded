// Stand-in for Minecraft (ClickEvent): what clicking a chat part does (a command or a URL).
package net.minecraft.network.chat;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public enum Action {
        OPEN_URL, RUN_COMMAND, SUGGEST_COMMAND
    }
}

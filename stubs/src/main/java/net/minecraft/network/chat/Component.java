// Stand-in for Minecraft (Component): chat text with a style and sibling parts.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    Style getStyle();

    /** This part's own text, without siblings. */
    String getContents();

    List<Component> getSiblings();

    /** The full text: this part, then every sibling's text in order. */
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}

// Stand-in for Minecraft (ChatFormatting): chat colours and text formats kept on a Style; joined to text, a formatting code.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA('3'), DARK_GRAY('8'), GRAY('7'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'), LIGHT_PURPLE('d'),
    GOLD('6'), YELLOW('e'), WHITE('f'), BOLD('l'), ITALIC('o');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}

// Stand-in for Minecraft (ChatFormatting): chat colours and text formats kept on a Style.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA, DARK_GRAY, GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, GOLD, YELLOW, WHITE, BOLD, ITALIC
}

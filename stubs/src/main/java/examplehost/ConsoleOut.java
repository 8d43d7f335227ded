// Example host (stand-in for the game's chat window and action bar): prints what the player sees.
package examplehost;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

public final class ConsoleOut {
    private ConsoleOut() {}

    public static void line(String s) {
        System.out.println(s);
        System.out.flush();
    }

    public static void chat(Component c) {
        line("[chat] " + plain(c));
        clicks(c);
    }

    public static void actionBar(Component c) {
        line("[action bar] " + plain(c));
    }

    /** The console shows no colour, so formatting codes joined to the text are left out. */
    private static String plain(Component c) {
        return c.getString().replaceAll("\u00a7.", "");
    }

    /** A person can't click here, so each click command is shown for typing. */
    private static void clicks(Component c) {
        ClickEvent click = c.getStyle().getClickEvent();
        if (click != null) line("  [" + plain(c) + "] -> " + click.getValue());
        for (Component sib : c.getSiblings()) clicks(sib);
    }
}

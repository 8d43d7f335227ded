// Stand-in for Minecraft (Commands): the server's command dispatcher; runs typed lines and completes partial ones.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOG = LoggerFactory.getLogger(Commands.class);
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a line as typed in chat (a leading '/' is dropped); errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String line) {
        String command = (line.startsWith("/") ? line.substring(1) : line).stripTrailing();
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            if (e.getContext() != null) source.sendFailure(Component.literal(e.getContext()));
        } catch (RuntimeException e) {
            LOG.error("Command '{}' failed", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** Tab completion of the last token of a partial line (a leading '/' is allowed). */
    public List<String> complete(CommandSourceStack source, String partialLine) {
        String command = partialLine.startsWith("/") ? partialLine.substring(1) : partialLine;
        return dispatcher.getCompletionSuggestions(command, source).join().getList();
    }
}

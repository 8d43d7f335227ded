// Stand-in for Brigadier (CommandNode): one node of the command tree, a literal word or a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;  // null for a literal
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestionsProvider;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement,
                       SuggestionProvider<S> suggestionsProvider) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestionsProvider = suggestionsProvider;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public boolean canUse(S source) {
        return requirement.test(source);
    }

    /** Adds a child; a child of the same name is merged (its command replaced, its children added). */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    /** A literal child naming the next word wins over everything else, as in the game. */
    public Collection<CommandNode<S>> getRelevantChildren(StringReader reader) {
        String input = reader.getString();
        int end = input.indexOf(' ', reader.getCursor());
        CommandNode<S> literal = children.get(input.substring(reader.getCursor(), end < 0 ? input.length() : end));
        // With no matching literal this returns all children, literals too; Brigadier returns only
        // the argument children then.
        return literal != null && literal.type == null ? List.of(literal) : children.values();
    }

    /** Reads this node's word or argument at the cursor and records an argument's value in the context. */
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        if (type == null) {
            String input = reader.getString();
            int end = reader.getCursor() + name.length();
            if (!input.startsWith(name, reader.getCursor()) || (end < input.length() && input.charAt(end) != ' ')) {
                throw reader.error("Incorrect argument for command");
            }
            reader.setCursor(end);
            return;
        }
        context.putArgument(name, type.parse(reader));
    }

    public Suggestions listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        try {
            if (type == null) {
                if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                    builder.suggest(name);
                }
                return builder.build();
            }
            if (suggestionsProvider != null) return suggestionsProvider.getSuggestions(context, builder).join();
            return type.listSuggestions(context, builder).join();
        } catch (CommandSyntaxException e) {
            return builder.build();
        }
    }
}

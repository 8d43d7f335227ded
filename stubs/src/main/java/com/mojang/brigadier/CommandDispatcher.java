// Stand-in for Brigadier (CommandDispatcher): the command tree; parses and runs a line, and completes a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private static final String INCORRECT = "Incorrect argument for command";

    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(root, new StringReader(input), new CommandContext<>(source));
        return context.getCommand().run(context);
    }

    /** Walks the tree along the line; returns the context of the command it ends on, or the furthest error. */
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, CommandContext<S> context)
            throws CommandSyntaxException {
        CommandSyntaxException best = null;
        // Returns with the first relevant child whose branch parses to a command and otherwise
        // keeps the error that reached furthest, where Brigadier parses every relevant child and
        // picks the best of the results.
        for (CommandNode<S> child : node.getRelevantChildren(reader)) {
            if (!child.canUse(context.getSource())) continue;
            StringReader r = new StringReader(reader);
            CommandContext<S> c = context.copy();
            try {
                child.parse(r, c);
                if (r.canRead() && r.peek() != ' ') {
                    throw r.error("Expected whitespace to end one argument, but found trailing data");
                }
                if (!r.canRead()) {
                    if (child.getCommand() == null) throw r.error(UNKNOWN);
                    c.setCommand(child.getCommand());
                    return c;
                }
                r.skip();
                return parse(child, r, c);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        if (node == root && (best == null || best.getCursor() == reader.getCursor())) {
            StringReader word = new StringReader(reader);
            while (word.canRead() && word.peek() != ' ') word.skip();
            throw word.error(UNKNOWN);
        }
        if (best == null) throw reader.error(INCORRECT);
        throw best;
    }

    /** Completions for the last token of a partial line: literal words and each argument's suggestions. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw line and source, where Brigadier's getCompletionSuggestions takes the
        // ParseResults of an earlier parse.
        Set<String> texts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        int start = collect(root, new StringReader(input), new CommandContext<>(source), texts);
        return CompletableFuture.completedFuture(new Suggestions(start, new ArrayList<>(texts)));
    }

    private int collect(CommandNode<S> node, StringReader reader, CommandContext<S> context, Set<String> texts) {
        int start = reader.getString().length();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            StringReader r = new StringReader(reader);
            CommandContext<S> c = context.copy();
            boolean parsed = true;
            try {
                child.parse(r, c);
            } catch (CommandSyntaxException e) {
                parsed = false;
            }
            if (parsed && r.canRead()) {
                if (r.peek() != ' ') continue;
                r.skip();
                start = collect(child, r, c, texts);
            } else if (parsed || reader.getRemaining().indexOf(' ') < 0) {
                SuggestionsBuilder builder = new SuggestionsBuilder(reader.getString(), reader.getCursor());
                texts.addAll(child.listSuggestions(context, builder).getList());
                start = reader.getCursor();
            }
        }
        return start;
    }
}

// Stand-in for Brigadier (CommandContext): the source, the parsed arguments by name and the command to run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // A primitive class such as double.class never passes this check and throws, whereas
        // Brigadier maps it to its wrapper class.
        if (!clazz.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is a " + value.getClass().getSimpleName()
                + ", not " + clazz.getSimpleName());
        }
        return clazz.cast(value);
    }

    public void putArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public Command<S> getCommand() {
        return command;
    }

    public void setCommand(Command<S> command) {
        this.command = command;
    }

    public CommandContext<S> copy() {
        CommandContext<S> copy = new CommandContext<>(source);
        copy.arguments.putAll(arguments);
        copy.command = command;
        return copy;
    }
}

// Stand-in for Brigadier (CommandSyntaxException): a parse or run error with the place in the line it points at.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** An error with no place in the line (thrown while a command runs). */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public int getCursor() {
        return cursor;
    }

    /** Up to ten characters before the error, then "<--[HERE]"; null with no place. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(cursor, input.length());
        String before = at > CONTEXT_AMOUNT ? "..." + input.substring(at - CONTEXT_AMOUNT, at) : input.substring(0, at);
        return before + "<--[HERE]";
    }
}

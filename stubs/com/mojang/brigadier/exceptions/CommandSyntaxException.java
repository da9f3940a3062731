// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception
{
    private static final int CONTEXT_AMOUNT = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message)
    {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor)
    {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage()
    {
        String text = this.message.getString();
        String context = this.getContext();
        if (context != null)
        {
            text += " at position " + this.cursor + ": " + context;
        }
        return text;
    }

    public Message getRawMessage()
    {
        return this.message;
    }

    /** The input near the cursor, e.g. {@code ...tod abc<--[HERE]}; null when the input is unknown. */
    public String getContext()
    {
        if (this.input == null || this.cursor < 0)
        {
            return null;
        }
        int end = Math.min(this.input.length(), this.cursor);
        String context = end > CONTEXT_AMOUNT ? "..." : "";
        return context + this.input.substring(Math.max(0, end - CONTEXT_AMOUNT), end) + "<--[HERE]";
    }

    public String getInput()
    {
        return this.input;
    }

    public int getCursor()
    {
        return this.cursor;
    }
}

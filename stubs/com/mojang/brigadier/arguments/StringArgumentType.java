// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String>
{
    private static final int WORD = 0;
    private static final int QUOTABLE = 1;
    private static final int GREEDY = 2;

    private final int kind;

    private StringArgumentType(int kind)
    {
        this.kind = kind;
    }

    /** One unquoted word: letters, digits and {@code _ - . +}. */
    public static StringArgumentType word()
    {
        return new StringArgumentType(WORD);
    }

    /** One word, or a quoted string that may hold spaces. */
    public static StringArgumentType string()
    {
        return new StringArgumentType(QUOTABLE);
    }

    /** The rest of the input, spaces included. */
    public static StringArgumentType greedyString()
    {
        return new StringArgumentType(GREEDY);
    }

    public static String getString(CommandContext<?> context, String name)
    {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException
    {
        if (this.kind == GREEDY)
        {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        return this.kind == WORD ? reader.readUnquotedString() : reader.readString();
    }
}

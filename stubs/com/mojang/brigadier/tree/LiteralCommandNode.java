// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S>
{
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement)
    {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral()
    {
        return this.literal;
    }

    @Override
    public String getName()
    {
        return this.literal;
    }

    /**
     * Brigadier's parse also adds this node to a context builder; this one only moves the cursor
     * and returns null.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException
    {
        int start = reader.getCursor();
        int end = start + this.literal.length();
        String input = reader.getString();
        if (input.startsWith(this.literal, start) && (end == input.length() || input.charAt(end) == ' '))
        {
            reader.setCursor(end);
            return null;
        }
        throw reader.error("Expected literal " + this.literal);
    }

    @Override
    public String toString()
    {
        return "<literal " + this.literal + ">";
    }
}

// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S>
{
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;

    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement,
                               SuggestionProvider<S> customSuggestions)
    {
        super(command, requirement);
        this.name = name;
        this.type = type;
        this.customSuggestions = customSuggestions;
    }

    public ArgumentType<T> getType()
    {
        return this.type;
    }

    /** The provider set with {@code suggests}, or null. */
    public SuggestionProvider<S> getCustomSuggestions()
    {
        return this.customSuggestions;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the parsed value, where Brigadier's parse stores it in a context builder.
     */
    @Override
    public Object parse(StringReader reader) throws CommandSyntaxException
    {
        return this.type.parse(reader);
    }

    /**
     * Brigadier also prints the type after a colon.
     */
    @Override
    public String toString()
    {
        return "<argument " + this.name + ">";
    }
}

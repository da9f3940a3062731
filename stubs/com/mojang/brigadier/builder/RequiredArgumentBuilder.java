// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.ArgumentCommandNode;

public class RequiredArgumentBuilder<S, T> extends ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>
{
    private final String name;
    private final ArgumentType<T> type;
    private SuggestionProvider<S> suggestionsProvider;

    private RequiredArgumentBuilder(String name, ArgumentType<T> type)
    {
        this.name = name;
        this.type = type;
    }

    public static <S, T> RequiredArgumentBuilder<S, T> argument(String name, ArgumentType<T> type)
    {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /**
     * Kept only to hand to the built node; unlike Brigadier, there is no getSuggestionsProvider to
     * read it back.
     */
    public RequiredArgumentBuilder<S, T> suggests(SuggestionProvider<S> provider)
    {
        this.suggestionsProvider = provider;
        return this;
    }

    public String getName()
    {
        return this.name;
    }

    public ArgumentType<T> getType()
    {
        return this.type;
    }

    @Override
    protected RequiredArgumentBuilder<S, T> getThis()
    {
        return this;
    }

    @Override
    public ArgumentCommandNode<S, T> build()
    {
        return this.withChildren(new ArgumentCommandNode<>(this.name, this.type, this.getCommand(),
            this.getRequirement(), this.suggestionsProvider));
    }
}

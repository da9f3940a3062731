// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>>
{
    private final String literal;

    protected LiteralArgumentBuilder(String literal)
    {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name)
    {
        return new LiteralArgumentBuilder<>(name);
    }

    public String getLiteral()
    {
        return this.literal;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis()
    {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build()
    {
        // The node gets no redirect target, modifier or fork flag, which Brigadier's builder
        // passes on.
        return this.withChildren(new LiteralCommandNode<>(this.literal, this.getCommand(), this.getRequirement()));
    }
}

// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

/**
 * Has no redirect, fork or forward, unlike Brigadier's builder, and then accepts only builders,
 * not already built nodes.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>>
{
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> argument)
    {
        this.arguments.addChild(argument.build());
        return this.getThis();
    }

    public T executes(Command<S> command)
    {
        this.command = command;
        return this.getThis();
    }

    public T requires(Predicate<S> requirement)
    {
        this.requirement = requirement;
        return this.getThis();
    }

    public Collection<CommandNode<S>> getArguments()
    {
        return this.arguments.getChildren();
    }

    public Command<S> getCommand()
    {
        return this.command;
    }

    public Predicate<S> getRequirement()
    {
        return this.requirement;
    }

    /** Hangs the children given with {@code then} under the built node. */
    protected <N extends CommandNode<S>> N withChildren(N node)
    {
        for (CommandNode<S> child : this.getArguments())
        {
            node.addChild(child);
        }
        return node;
    }
}

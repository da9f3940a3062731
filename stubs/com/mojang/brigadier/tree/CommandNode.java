// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S>
{
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement)
    {
        this.command = command;
        this.requirement = requirement;
    }

    public abstract String getName();

    /** Reads this node's text at the reader's cursor; returns the argument value (null for a literal). */
    public abstract Object parse(StringReader reader) throws CommandSyntaxException;

    public Command<S> getCommand()
    {
        return this.command;
    }

    public Predicate<S> getRequirement()
    {
        return this.requirement;
    }

    public boolean canUse(S source)
    {
        return this.requirement.test(source);
    }

    public Collection<CommandNode<S>> getChildren()
    {
        return Collections.unmodifiableCollection(this.children.values());
    }

    public CommandNode<S> getChild(String name)
    {
        return this.children.get(name);
    }

    /** Adds a child; a child of the same name is merged: its command is taken over and its children added in turn. */
    public void addChild(CommandNode<S> node)
    {
        CommandNode<S> existing = this.children.get(node.getName());
        if (existing == null)
        {
            this.children.put(node.getName(), node);
            return;
        }
        if (node.getCommand() != null)
        {
            existing.command = node.getCommand();
        }
        for (CommandNode<S> grandchild : node.getChildren())
        {
            existing.addChild(grandchild);
        }
    }

    /** The children worth trying at the cursor: a literal that matches the next word, else every argument child. */
    public Collection<CommandNode<S>> getRelevantNodes(String input, int cursor)
    {
        int end = input.indexOf(' ', cursor);
        String word = input.substring(cursor, end < 0 ? input.length() : end);
        CommandNode<S> literal = this.children.get(word);
        if (literal instanceof LiteralCommandNode)
        {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : this.children.values())
        {
            if (child instanceof ArgumentCommandNode)
            {
                arguments.add(child);
            }
        }
        return arguments;
    }
}

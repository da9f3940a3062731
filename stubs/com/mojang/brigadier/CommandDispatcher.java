// Working replacement for the command library (not served by Maven Central); written from this project's callers.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Of Brigadier's dispatcher, only register, getRoot and execute are here. There is no separate
 * parse, no usage or completion helpers, and no path lookup.
 */
public class CommandDispatcher<S>
{
    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds a root literal; a root of the same name registered before gets the new children merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command)
    {
        LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot()
    {
        return this.root;
    }

    /** Parses the input (without a leading slash) against the tree and runs the matched command. */
    public int execute(String input, S source) throws CommandSyntaxException
    {
        Match<S> match = this.parseNodes(this.root, input, 0, source, new LinkedHashMap<>());
        if (match.cursor < input.length())
        {
            if (match.errors.size() == 1)
            {
                throw match.errors.get(0);
            }
            String message = match.node == this.root ? "Unknown or incomplete command" : "Incorrect argument for command";
            // Brigadier's built-in text for an unmatched command is "Unknown command". This stub
            // throws plain messages instead, and the first one is reworded.
            throw new CommandSyntaxException(new LiteralMessage(message), input, match.cursor);
        }
        if (match.node.getCommand() == null)
        {
            throw new CommandSyntaxException(new LiteralMessage("Unknown or incomplete command"), input, match.cursor);
        }
        // Runs the command without redirects, forks or a result consumer, unlike Brigadier's
        // dispatcher. Arguments reach the context as a plain name-to-value map, not as parsed
        // ranges.
        return match.node.getCommand().run(new CommandContext<>(source, input, match.arguments));
    }

    private Match<S> parseNodes(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments)
    {
        Match<S> best = null;
        List<CommandSyntaxException> errors = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(input, cursor))
        {
            if (!child.canUse(source))
            {
                continue;
            }
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            Object value;
            try
            {
                value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ')
                {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
            }
            catch (CommandSyntaxException e)
            {
                errors.add(e);
                continue;
            }
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            if (child instanceof ArgumentCommandNode)
            {
                childArguments.put(child.getName(), value);
            }
            Match<S> match;
            if (reader.canRead(2))
            {
                match = this.parseNodes(child, input, reader.getCursor() + 1, source, childArguments);
            }
            else
            {
                match = new Match<>(child, childArguments, reader.getCursor(), List.of());
            }
            if (best == null || match.isBetterThan(best, input))
            {
                best = match;
            }
        }
        return best != null ? best : new Match<>(node, arguments, cursor, errors);
    }

    /** How far one path through the tree got: the last node matched, its arguments and the errors past it. */
    private static class Match<S>
    {
        private final CommandNode<S> node;
        private final Map<String, Object> arguments;
        private final int cursor;
        private final List<CommandSyntaxException> errors;

        private Match(CommandNode<S> node, Map<String, Object> arguments, int cursor, List<CommandSyntaxException> errors)
        {
            this.node = node;
            this.arguments = arguments;
            this.cursor = cursor;
            this.errors = errors;
        }

        private boolean isBetterThan(Match<S> other, String input)
        {
            boolean done = this.cursor >= input.length();
            boolean otherDone = other.cursor >= input.length();
            if (done != otherDone)
            {
                return done;
            }
            return this.errors.isEmpty() && !other.errors.isEmpty();
        }
    }
}

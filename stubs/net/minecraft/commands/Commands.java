// Stand-in for the game's command registry and runner (host; not rebuilt).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands
{
    private static final Logger LOG = LoggerFactory.getLogger("Commands");

    /** Operator level needed for most game-changing commands. */
    public static final int LEVEL_GAMEMASTERS = 2;

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands; here only summon, setblock and tp. */
    public Commands(CommandSelection selection)
    {
        SummonCommand.register(this.dispatcher);
        SetBlockCommand.register(this.dispatcher);
        TeleportCommand.register(this.dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name)
    {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type)
    {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** A requirement that the source has at least the operator level. */
    public static Predicate<CommandSourceStack> hasPermission(int level)
    {
        return (source) -> source.permissions().hasLevel(level);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher()
    {
        return this.dispatcher;
    }

    /**
     * Runs a command as typed (a leading slash is dropped). A syntax error or a failure inside the
     * command is reported to the source as a failure message.
     */
    public void performPrefixedCommand(CommandSourceStack source, String command)
    {
        String input = command.startsWith("/") ? command.substring(1) : command;

        try
        {
            this.dispatcher.execute(input, source);
        }
        catch (CommandSyntaxException e)
        {
            source.sendFailure(Component.literal(e.getMessage()));
        }
        catch (RuntimeException e)
        {
            LOG.error("Command exception: /{}", input, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    public enum CommandSelection
    {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}

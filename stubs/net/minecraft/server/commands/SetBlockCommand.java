// Stand-in for the game's /setblock command (host; not rebuilt).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public final class SetBlockCommand
{
    private SetBlockCommand()
    {}

    /** {@code /setblock <x> <y> <z> <block>}. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // The game's command takes a full block state, with properties and data, and an optional
        // destroy, keep or replace mode; this stub takes a bare block id and always replaces.
        dispatcher.register(Commands.literal("setblock")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.argument("pos", BlockPosArgument.blockPos())
                .then(Commands.argument("block", IdentifierArgument.id())
                    .executes((ctx) -> setBlock(ctx.getSource(), BlockPosArgument.getBlockPos(ctx, "pos"), IdentifierArgument.getId(ctx, "block"))))));
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, Identifier id) throws CommandSyntaxException
    {
        Block block = BuiltInRegistries.BLOCK.getValue(id);

        if (block == null)
        {
            throw new CommandSyntaxException(new LiteralMessage("Unknown block type '" + id + "'"));
        }

        if (!source.getLevel().setBlock(pos, block.defaultBlockState(), 2))
        {
            throw new CommandSyntaxException(new LiteralMessage("Could not set the block"));
        }

        source.sendSuccess(() -> Component.literal("Changed the block at " + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()), true);

        return 1;
    }
}

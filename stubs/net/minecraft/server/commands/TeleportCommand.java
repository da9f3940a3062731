// Stand-in for the game's /tp command (host; not rebuilt).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class TeleportCommand
{
    private TeleportCommand()
    {}

    /** {@code /tp <x> <y> <z>}: moves the entity running the command. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        // The game's /tp also takes target entities, a destination entity and rotation or facing
        // arguments; this stub accepts only a location and moves the source itself.
        dispatcher.register(Commands.literal("tp")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.argument("location", Vec3Argument.vec3())
                .executes((ctx) -> teleport(ctx.getSource(), Vec3Argument.getVec3(ctx, "location")))));
    }

    private static int teleport(CommandSourceStack source, Vec3 pos) throws CommandSyntaxException
    {
        Entity entity = source.getEntity();

        if (entity == null)
        {
            throw new CommandSyntaxException(new LiteralMessage("An entity is required to run this command here"));
        }

        entity.teleportTo(source.getLevel(), pos.x, pos.y, pos.z, Set.of(), entity.getYRot(), entity.getXRot(), true);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "Teleported %s to %f, %f, %f",
            entity.getName().getString(), pos.x, pos.y, pos.z)), true);

        return 1;
    }
}

// Stand-in for the game's /summon command (host; not rebuilt).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand
{
    private SummonCommand()
    {}

    /**
     * {@code /summon <entity> [<x> <y> <z> [<data tag>]]}, at the source's position when no position
     * is given; the entity loads the data tag (e.g. its CustomName) before it is placed.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher)
    {
        dispatcher.register(Commands.literal("summon")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.argument("entity", IdentifierArgument.id())
                .executes((ctx) -> spawn(ctx.getSource(), IdentifierArgument.getId(ctx, "entity"), ctx.getSource().getPosition(), null))
                .then(Commands.argument("pos", Vec3Argument.vec3())
                    .executes((ctx) -> spawn(ctx.getSource(), IdentifierArgument.getId(ctx, "entity"), Vec3Argument.getVec3(ctx, "pos"), null))
                    .then(Commands.argument("nbt", CompoundTagArgument.compoundTag())
                        .executes((ctx) -> spawn(ctx.getSource(), IdentifierArgument.getId(ctx, "entity"), Vec3Argument.getVec3(ctx, "pos"),
                            CompoundTagArgument.getCompoundTag(ctx, "nbt")))))));
    }

    private static int spawn(CommandSourceStack source, Identifier id, Vec3 pos, CompoundTag data) throws CommandSyntaxException
    {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);

        if (type == null)
        {
            throw new CommandSyntaxException(new LiteralMessage("Can't find element '" + id + "' of type 'minecraft:entity_type'"));
        }

        // The game's command also rejects positions outside the world's spawnable bounds; this
        // stub makes no such check.
        Entity entity = type.create(source.getLevel(), EntitySpawnReason.COMMAND);

        if (entity == null)
        {
            throw new CommandSyntaxException(new LiteralMessage("Unable to summon entity"));
        }

        // The game loads the tag through its recursive entity loader, so passengers in the tag
        // spawn too, and gives a mob its spawn setup when no tag is given; this stub does neither.
        if (data != null)
        {
            entity.load(TagValueInput.create(ProblemReporter.DISCARDING, source.getLevel().registryAccess(), data));
        }

        entity.snapTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());

        if (!source.getLevel().addFreshEntity(entity))
        {
            throw new CommandSyntaxException(new LiteralMessage("Unable to summon entity due to duplicate UUIDs"));
        }

        source.sendSuccess(() -> Component.literal("Summoned new " + entity.getName().getString()), true);

        return 1;
    }
}

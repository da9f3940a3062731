/*
 * Registers a Brigadier command under the bbstools literal that clears short and tall grass in a
 * sphere around the calling player. register() only attaches to the Fabric command callback. Each
 * run then goes through doDelete on the server: it derives an integer bounding cube from the
 * radius, keeps positions within the radius of the player's exact position, swaps matching blocks
 * for air, and reports counts and timing to the source and the server log.
 */
package com.norraria.bbstools.client.level;

import com.norraria.bbstools.BBSToolsMod;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /bbstools deletegrass [radius]} — bulk-removes short and tall grass
 * (only those two specific blocks; ferns, leaves, etc. are untouched)
 * within {@code radius} blocks of the player. Default radius 64.
 *
 * <p>A single {@code BlockPos.betweenClosed} walks the bounding cube and a
 * per-block distance check limits the removal to a sphere.
 *
 * <p>The op replies with the deleted count + elapsed wall-clock time so
 * users see the cost of larger radii directly.
 */
public final class DeleteGrassCommand
{
    /**
     * Used when the radius argument is omitted; an explicit radius is bounded to 1..256 by the
     * argument type before doDelete sees it.
     */
    private static final double DEFAULT_RADIUS = 64.0D;

    private DeleteGrassCommand()
    {}

    public static void register()
    {
        // The callback runs whenever commands are registered. The tree has two executable ends:
        // bare deletegrass uses the default, and deletegrass with a radius parses a double.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
        {
            dispatcher.register(Commands.literal("bbstools")
                .then(Commands.literal("deletegrass")
                    .executes((ctx) -> doDelete(ctx.getSource(), DEFAULT_RADIUS))
                    .then(Commands.argument("radius", DoubleArgumentType.doubleArg(1.0D, 256.0D))
                        .executes((ctx) -> doDelete(ctx.getSource(), DoubleArgumentType.getDouble(ctx, "radius"))))));
        });
    }

    private static int doDelete(CommandSourceStack src, double radius)
    {
        ServerPlayer player;

        try
        {
            // Sources without a player, such as the console, throw here; the command replies and
            // returns 0 instead of sweeping.
            player = src.getPlayerOrException();
        }
        catch (Exception e)
        {
            src.sendSuccess(
                () -> Component.literal("§c[deletegrass] §fmust be run by a player §7(needs a position to sweep around)"),
                false);

            return 0;
        }

        ServerLevel world = player.level();
        Vec3 pos = player.position();
        BlockPos center = BlockPos.containing(pos);
        // Rounding up lets the cube cover the whole sphere for a fractional radius: radius 2.5
        // gives r = 3, a 7x7x7 cube of 343 positions, and the distance test then keeps only
        // centres within 2.5.
        int r = (int) Math.ceil(radius);
        BlockPos min = center.offset(-r, -r, -r);
        BlockPos max = center.offset(r, r, r);
        // Comparing squared distances avoids a square root for every scanned position.
        double rSq = radius * radius;

        int deleted = 0;
        int scanned = 0;
        long tStart = System.nanoTime();

        // scanned counts every cube position, including those outside the sphere, so the cost
        // grows with (2r+1)^3: the default radius of 64 scans 129^3 = 2,146,689 positions.
        for (BlockPos p : BlockPos.betweenClosed(min, max))
        {
            scanned++;

            // The +0.5 measures from each block's centre to the player's unrounded position, so
            // the sphere is centred on the player's exact coordinates rather than on a block
            // corner.
            double dx = (p.getX() + 0.5D) - pos.x;
            double dy = (p.getY() + 0.5D) - pos.y;
            double dz = (p.getZ() + 0.5D) - pos.z;

            if (dx * dx + dy * dy + dz * dz > rSq) continue;

            BlockState state = world.getBlockState(p);
            Block block = state.getBlock();

            if (block != Blocks.SHORT_GRASS && block != Blocks.TALL_GRASS)
            {
                continue;
            }

            /* Flag 3 = UPDATE_NEIGHBORS | UPDATE_CLIENTS. */
            world.setBlock(p.immutable(), Blocks.AIR.defaultBlockState(), 3);
            // betweenClosed hands out one reused mutable position, which is why setBlock receives
            // an immutable copy.
            deleted++;
        }

        long elapsedMs = (System.nanoTime() - tStart) / 1_000_000L;
        // Effectively final copies are needed because the message lambdas and the log call capture
        // these values.
        final int deletedF = deleted;
        final int scannedF = scanned;
        final long elapsedF = elapsedMs;
        final int rF = r;

        // true broadcasts this line to other operators as well, while the timing line goes only to
        // the source. The radius shown is the rounded-up r, not the requested double.
        src.sendSuccess(
            () -> Component.literal("§a[deletegrass] §fcleared §a" + deletedF
                + "§f grass blocks within §a" + rF + "§f b"), true);
        src.sendSuccess(
            () -> Component.literal("§7  scanned " + scannedF + " positions in " + elapsedF + " ms"), false);

        BBSToolsMod.LOG.info("/bbstools deletegrass r={} deleted={} scanned={} elapsed={}ms",
            rF, deletedF, scannedF, elapsedF);

        // Returns 1 whenever a player ran it, even if nothing was deleted.
        return 1;
    }
}

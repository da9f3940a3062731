package com.norraria.bbstools.client.blockspawn;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client command that triggers the block-drop animation around the executing
 * player. Two operations:
 * <ul>
 *   <li>{@code /bbstools blockspawn <radius> [durationTicks]} — trigger an animation
 *       over the cube of the given radius centered on the player. {@code durationTicks}
 *       defaults to 30 (≈1.5 s at 20 TPS).</li>
 *   <li>{@code /bbstools blockspawn clear} — wipe the currently-running animation
 *       from the renderer (the client-side BlockSpawnAnimEffect). World blocks are
 *       not touched.</li>
 * </ul>
 *
 * <p>No permission gating. This matches
 * {@code com.norraria.bbstools.client.blockanim.BlockAnimationCommands}.</p>
 */
public final class BlockSpawnAnimCommand
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/blockspawn/cmd");

    /** Default animation duration in ticks (~1.5 s at 20 TPS). */
    private static final int DEFAULT_DURATION_TICKS = 30;

    /** Floor for the radius argument. */
    private static final int MIN_RADIUS = 1;

    /** Ceiling for the radius argument, keeping the region scan bounded. */
    private static final int MAX_RADIUS = 64;

    /** Lower bound for the duration argument. 1 tick = an instant 'drop in'. */
    private static final int MIN_DURATION_TICKS = 1;

    /** Ceiling for the duration argument (30 s at 20 TPS). */
    private static final int MAX_DURATION_TICKS = 600;

    private BlockSpawnAnimCommand() {}

    public static void register()
    {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, ra) ->
        {
            // The parser enforces the integer bounds, so doTrigger only sees radius 1..64 and
            // duration 1..600. The literal clear sits beside the radius argument.
            dispatcher.register(ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("blockspawn")
                    .then(ClientCommands.literal("clear")
                        .executes(ctx -> doClear(ctx.getSource())))
                    .then(ClientCommands.argument("radius", IntegerArgumentType.integer(MIN_RADIUS, MAX_RADIUS))
                        .executes(ctx -> doTrigger(ctx.getSource(),
                            IntegerArgumentType.getInteger(ctx, "radius"),
                            DEFAULT_DURATION_TICKS))
                        .then(ClientCommands.argument("durationTicks", IntegerArgumentType.integer(MIN_DURATION_TICKS, MAX_DURATION_TICKS))
                            .executes(ctx -> doTrigger(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "radius"),
                                IntegerArgumentType.getInteger(ctx, "durationTicks")))))));
        });

        LOG.info("Registered /bbstools blockspawn <radius> [durationTicks] | clear");
    }

    private static int doTrigger(FabricClientCommandSource src, int radius, int durationTicks)
    {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null)
        {
            src.sendFeedback(Component.literal("§c[blockspawn] no client player"));
            return 0;
        }

        // The cube is centred on the player's block position, with 2r+1 blocks per side.
        BlockPos center = player.blockPosition();
        BlockPos min = center.offset(-radius, -radius, -radius);
        // At r = 64 the cube holds 129³ = 2,146,689 positions, far more than the effect's
        // 20,000-block cap, so large radii are truncated.
        BlockPos max = center.offset(radius, radius, radius);

        BlockSpawnAnimEffect.trigger(min, max, durationTicks);
        // Report the count from the active animation rather than the
        // theoretical (2r+1)³ volume — the effect skips air positions and
        // stops collecting once it hits its block cap, so the feedback
        // matches what's actually animating.
        int n = BlockSpawnAnimEffect.activeCount();

        src.sendFeedback(Component.literal(
            "§a[blockspawn] §fdropping §a" + n + "§f blocks around you (r=" + radius + ", duration=" + durationTicks + "t)"));

        LOG.info("/bbstools blockspawn r={} duration={}t blocks={}", radius, durationTicks, n);
        // Returns 0 only when there is no client player.
        return 1;
    }

    private static int doClear(FabricClientCommandSource src)
    {
        // Affects only this effect. The /bbsanim buffers are separate.
        BlockSpawnAnimEffect.clear();
        src.sendFeedback(Component.literal("§7[blockspawn] animation cleared"));
        return 1;
    }
}

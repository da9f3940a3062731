package com.norraria.bbstools.client.cinematic;

import com.norraria.bbstools.perf.BBSPerfConfig;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Toggle for the CrowdIris shader fast-path
 * ({@link BBSPerfConfig#CROWD_IRIS_FAST_PATH}).
 *
 *   <kbd>/bbstools fastpath on</kbd>      — enable fast path
 *   <kbd>/bbstools fastpath off</kbd>     — disable fast path (safe fallback)
 *   <kbd>/bbstools fastpath status</kbd>  — print the current state
 *
 * With the fast path on, villagers currently render transparent (known bug).
 */
public final class FastPathCommand
{
    private FastPathCommand() {}

    public static void register()
    {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
        {
            dispatcher.register(ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("fastpath")
                    .then(ClientCommands.literal("on").executes(ctx -> setFlag(ctx, true)))
                    .then(ClientCommands.literal("off").executes(ctx -> setFlag(ctx, false)))
                    .then(ClientCommands.literal("status").executes(FastPathCommand::printStatus))));
        });
    }

    private static int setFlag(CommandContext<FabricClientCommandSource> ctx, boolean on)
    {
        BBSPerfConfig.CROWD_IRIS_FAST_PATH = on;
        ctx.getSource().sendFeedback(Component.literal(String.format(
            "CrowdIris fast-path %s — %s",
            on ? "ON" : "OFF",
            on ? "30-40 FPS, villagers TRANSPARENT (known bug)"
               : "7 FPS, villagers VISIBLE (safe fallback)")));
        return 1;
    }

    private static int printStatus(CommandContext<FabricClientCommandSource> ctx)
    {
        ctx.getSource().sendFeedback(Component.literal(
            "CrowdIris fast-path: " + (BBSPerfConfig.CROWD_IRIS_FAST_PATH ? "ON" : "OFF")));
        return 1;
    }
}

/*
 * Registers client-side Brigadier commands under bbstools crowdmode. The on and off commands set
 * the crowd-mode flag to one value on every replay of every film the BBS ActionManager is playing.
 * The status command counts how many replays have the flag set. Both handlers get the manager from
 * BBSMod, walk its players through the ActionManagerAccessor cast, and read or write the flag
 * through CrowdModeRegistry. They return 0 with an error message when there is no manager and 1
 * otherwise.
 */
package com.norraria.bbstools.client.cinematic;

import com.norraria.bbstools.client.util.CrowdModeRegistry;
import com.norraria.bbstools.client.mixin.ActionManagerAccessor;
import com.mojang.brigadier.context.CommandContext;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.actions.ActionManager;
import braridor.bbs_mod.actions.ActionPlayer;
import braridor.bbs_mod.film.replays.Replay;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * One switch for all CrowdModes — flips the crowd mode toggle on every
 * replay of every film currently played by the BBS ActionManager.
 *
 *   <kbd>/bbstools crowdmode all on</kbd>     — set on every replay
 *   <kbd>/bbstools crowdmode all off</kbd>    — clear on every replay
 *   <kbd>/bbstools crowdmode status</kbd>     — summarise current state
 */
public final class CrowdModeCommand
{
    private CrowdModeCommand() {}

    public static void register()
    {
        // The tree is added each time the client command registration event fires; all on and all
        // off share setAll and differ only in the boolean passed.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registry) ->
        {
            dispatcher.register(ClientCommands.literal("bbstools")
                .then(ClientCommands.literal("crowdmode")
                    .then(ClientCommands.literal("all")
                        .then(ClientCommands.literal("on").executes(ctx -> setAll(ctx, true)))
                        .then(ClientCommands.literal("off").executes(ctx -> setAll(ctx, false))))
                    .then(ClientCommands.literal("status").executes(CrowdModeCommand::printStatus))));
        });
    }

    private static int setAll(CommandContext<FabricClientCommandSource> ctx, boolean on)
    {
        ActionManager actions = BBSMod.getActions();

        // With no manager there is nothing to walk, so the command reports an error and returns 0,
        // which Brigadier treats as no success.
        if (actions == null)
        {
            ctx.getSource().sendError(Component.literal("BBS ActionManager unavailable"));
            return 0;
        }

        int filmsTouched = 0;
        int replaysFlipped = 0;

        // The accessor cast exposes the manager's player list; each ActionPlayer counts as one
        // film, even when it holds no replays.
        for (ActionPlayer player : ((ActionManagerAccessor) actions).bbstools$getPlayers())
        {
            filmsTouched += 1;
            for (Replay replay : player.film.replays.getList())
            {
                // Only replays whose flag differs are written and counted, so running all on a
                // second time reports 0 replays flipped.
                if (CrowdModeRegistry.isCrowdMode(replay) != on)
                {
                    CrowdModeRegistry.setCrowdMode(replay, on);
                    replaysFlipped += 1;
                }
            }
            /* Refresh the film's replay entities so the change shows immediately. */
            player.updateReplayEntities();
        }

        final int finalFilms = filmsTouched;
        final int finalReplays = replaysFlipped;
        ctx.getSource().sendFeedback(Component.literal(String.format(
            "crowdMode %s: %d film(s), %d replay(s) flipped",
            on ? "ON" : "OFF", finalFilms, finalReplays)));
        return 1;
    }

    private static int printStatus(CommandContext<FabricClientCommandSource> ctx)
    {
        ActionManager actions = BBSMod.getActions();

        if (actions == null)
        {
            ctx.getSource().sendError(Component.literal("BBS ActionManager unavailable"));
            return 0;
        }

        int totalFilms = 0;
        int totalReplays = 0;
        int crowdReplays = 0;

        // This is the same walk as setAll but read-only: every replay adds to the total and each
        // flagged one adds to the crowd count. For example, two films with 3 and 2 replays, one of
        // them flagged, report 2 films, 5 replays, 1 in crowd mode.
        for (ActionPlayer player : ((ActionManagerAccessor) actions).bbstools$getPlayers())
        {
            totalFilms += 1;
            for (Replay replay : player.film.replays.getList())
            {
                totalReplays += 1;
                if (CrowdModeRegistry.isCrowdMode(replay)) crowdReplays += 1;
            }
        }

        final int f = totalFilms;
        final int r = totalReplays;
        final int c = crowdReplays;
        ctx.getSource().sendFeedback(Component.literal(String.format(
            "crowdMode status: %d film(s), %d replay(s) total, %d in crowdMode",
            f, r, c)));
        return 1;
    }
}

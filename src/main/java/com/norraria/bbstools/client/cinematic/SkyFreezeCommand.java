/*
 * Registers the server command bbstools sky with two branches. Freeze turns off the time and
 * weather game rules of the caller's level, writes the dimension clock back with its current value
 * and starts a long clear-weather spell. Unfreeze turns both rules back on. Both handlers need a
 * level and a server from the command source, and return 0 with a red message when either is null.
 */
package com.norraria.bbstools.client.cinematic;

import com.norraria.bbstools.BBSToolsMod;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Freezes the day/night cycle and locks the sky into "clear, no weather".
 *
 *   <kbd>/bbstools sky freeze</kbd>    — turn off daylight + weather cycle, set clear weather timer
 *   <kbd>/bbstools sky unfreeze</kbd>  — turn daylight + weather cycle back on (weather stays clear until it naturally rolls)
 */
public final class SkyFreezeCommand
{
    /**
     * Clear-weather length handed to the server; at the usual 20 ticks per second, 1,000,000 ticks
     * is 50,000 seconds, about 13.9 hours.
     */
    private static final int CLEAR_DURATION_TICKS = 1000000;

    private SkyFreezeCommand() {}

    public static void register()
    {
        // Uses the common, non-client registration callback, so the handlers receive a server-side
        // CommandSourceStack.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
        {
            dispatcher.register(Commands.literal("bbstools")
                .then(Commands.literal("sky")
                    .then(Commands.literal("freeze")
                        .executes(ctx -> doFreeze(ctx.getSource())))
                    .then(Commands.literal("unfreeze")
                        .executes(ctx -> doUnfreeze(ctx.getSource())))));
        });
    }

    private static int doFreeze(CommandSourceStack src)
    {
        ServerLevel world = src.getLevel();
        MinecraftServer server = src.getServer();

        if (world != null && server != null)
        {
            GameRules rules = world.getGameRules();
            // With these two rules false the clock and weather stop advancing, so the time printed
            // below is the one that holds.
            rules.set(GameRules.ADVANCE_TIME, false, server);
            rules.set(GameRules.ADVANCE_WEATHER, false, server);

            /* Pin the dimension clock at its current time and clear the
             * weather for CLEAR_DURATION_TICKS. */
            long now = world.getDefaultClockTime();
            // Only dimensions with a default clock get their ticks written; for others the
            // ifPresent body is skipped, and only the rules and the weather change.
            world.dimensionType().defaultClock().ifPresent(uhr ->
            {
                world.clockManager().setTotalTicks(uhr, world.getDefaultClockTime());
            });
            // Clear time of CLEAR_DURATION_TICKS, rain time 0, not raining, not thundering.
            server.setWeatherParameters(CLEAR_DURATION_TICKS, 0, false, false);

            long timeFinal = now;
            // The true flag on this first line also broadcasts it to other operators; the detail
            // lines that follow go only to the caller.
            src.sendSuccess(() -> Component.literal(
                "§a[sky] §fFROZEN §7— daylight cycle off, weather cycle off, sky cleared"),
                true);
            // Tick-of-day is the total clock time modulo one 24000-tick day, so a total of 54000
            // shows as 6000.
            src.sendSuccess(() -> Component.literal(
                "§7  timeOfDay=" + timeFinal + " (mod 24000=" + (timeFinal % 24000L) + ")"),
                false);
            src.sendSuccess(() -> Component.literal(
                "§7  use §f/bbstools sky unfreeze §7to resume"),
                false);
            BBSToolsMod.LOG.info("/bbstools sky freeze — timeOfDay={} (tick-of-day={}), weather cleared for {} ticks",
                timeFinal, timeFinal % 24000L, CLEAR_DURATION_TICKS);
            return 1;
        }

        src.sendSuccess(() -> Component.literal(
            "§c[sky] §fno world/server available — must be run in-game"),
            false);
        return 0;
    }

    private static int doUnfreeze(CommandSourceStack src)
    {
        ServerLevel world = src.getLevel();
        MinecraftServer server = src.getServer();

        if (world != null && server != null)
        {
            GameRules rules = world.getGameRules();
            // Only the rules are switched back; the clear-weather timer started by freeze keeps
            // running, so rain can only return once it runs out.
            rules.set(GameRules.ADVANCE_TIME, true, server);
            rules.set(GameRules.ADVANCE_WEATHER, true, server);

            src.sendSuccess(() -> Component.literal(
                "§e[sky] §fUNFROZEN §7— daylight cycle on, weather cycle on (sky stays clear until natural roll)"),
                true);
            BBSToolsMod.LOG.info("/bbstools sky unfreeze — daylight + weather cycles re-enabled (clear-sky timer left intact)");
            return 1;
        }

        src.sendSuccess(() -> Component.literal(
            "§c[sky] §fno world/server available — must be run in-game"),
            false);
        return 0;
    }
}

/*
 * Registers the server command bbstools tod, which takes a number from 0 to 24000 or one of four
 * preset names and sets the calling player's dimension clock to that tick of the day. doSet finds
 * the player and level, wraps the value into one day and passes it to applyTimeOfDay.
 * applyTimeOfDay tries the clock-manager API first, then falls back to looking up setter methods
 * by name through reflection. Game rules are left as they are, so unless time advancement is off,
 * the clock keeps moving from the new value.
 */
package com.norraria.bbstools.client.cinematic;

import com.norraria.bbstools.BBSToolsMod;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.lang.reflect.Method;
import java.util.Optional;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.clock.WorldClock;

/**
 * One-shot time-of-day setter with a few presets; composes with
 * {@link SkyFreezeCommand}.
 *
 *   <kbd>/bbstools tod night</kbd>     — preset day-time 18000
 *   <kbd>/bbstools tod noon</kbd>      — preset day-time 6000
 *   <kbd>/bbstools tod dawn</kbd>      — preset day-time 23000
 *   <kbd>/bbstools tod dusk</kbd>      — preset day-time 12000
 *   <kbd>/bbstools tod 18000</kbd>     — numeric day-time in [0..24000], wrapped to one day
 *
 * Does NOT modify game rules. To hold this state, also run
 * <code>/bbstools sky freeze</code> so the server stops advancing time.
 */
public final class TimeOfDayCommand
{
    /**
     * Length of one in-game day in ticks; also the upper bound of the numeric argument and the
     * modulus used for wrapping.
     */
    private static final int DAY_TICKS = 24000;
    private static final int PRESET_NIGHT = 18000;
    private static final int PRESET_NOON = 6000;
    private static final int PRESET_DAWN = 23000;
    private static final int PRESET_DUSK = 12000;

    private TimeOfDayCommand() {}

    public static void register()
    {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, env) ->
        {
            dispatcher.register(Commands.literal("bbstools")
                .then(Commands.literal("tod")
                    .then(Commands.argument("time", IntegerArgumentType.integer(0, DAY_TICKS))
                        .executes(ctx -> doSet(ctx, IntegerArgumentType.getInteger(ctx, "time"), null)))
                    .then(Commands.literal("night")
                        .executes(ctx -> doSet(ctx, PRESET_NIGHT, "night")))
                    .then(Commands.literal("noon")
                        .executes(ctx -> doSet(ctx, PRESET_NOON, "noon")))
                    .then(Commands.literal("dawn")
                        .executes(ctx -> doSet(ctx, PRESET_DAWN, "dawn")))
                    .then(Commands.literal("dusk")
                        .executes(ctx -> doSet(ctx, PRESET_DUSK, "dusk")))));
        });
    }

    private static int doSet(CommandContext<CommandSourceStack> ctx, int rawTime, String presetName)
    {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer player;

        try
        {
            // getPlayerOrException throws when the source is not a player, such as the server
            // console, and that case ends here with 0.
            player = src.getPlayerOrException();
        }
        catch (Exception e)
        {
            src.sendSuccess(() -> Component.literal(
                "§c[tod] §fmust be run by a player §7(needs a world reference)"),
                false);
            return 0;
        }

        ServerLevel world = player.level();

        // Wraps into 0..23999: 24000 becomes (0 + 24000) % 24000 = 0 and 18000 stays 18000. Adding
        // DAY_TICKS before the second modulo keeps a negative remainder non-negative.
        long time = ((rawTime % DAY_TICKS) + DAY_TICKS) % DAY_TICKS;

        boolean ok = applyTimeOfDay(world, time);

        // A false result comes either from a dimension without a default clock or from every
        // reflective candidate failing; both end here with 0.
        if (!ok)
        {
            src.sendSuccess(() -> Component.literal(
                "§c[tod] §ffailed to set time §7(no setTimeOfDay/setDayTime method on "
                + world.getClass().getName() + ")"), false);
            BBSToolsMod.LOG.warn("/bbstools tod could not find a time-setter on {}",
                world.getClass().getName());
            return 0;
        }

        long timeFinal = time;
        // Presets show their name; numeric input shows the wrapped tick value.
        String labelFinal = presetName != null ? presetName : Long.toString(time);

        src.sendSuccess(() -> Component.literal(
            "§a[tod] §ftime set to §a" + labelFinal + "§f §7(" + timeFinal + " ticks)"),
            true);
        BBSToolsMod.LOG.info("/bbstools tod {} ({} ticks) on {}",
            labelFinal, timeFinal, world.dimension().identifier());
        return 1;
    }

    /**
     * Set the dimension's clock total ticks through
     * {@link ServerLevel#clockManager()}; if that API is missing, fall back to
     * reflectively calling a time setter by name.
     */
    private static boolean applyTimeOfDay(ServerLevel world, long time)
    {
        // A LinkageError, such as a method or class missing at runtime, is taken as the direct API
        // being absent. Any other Throwable is logged as a warning. Both cases continue to the
        // reflective lookup below.
        try
        {
            Optional<Holder<WorldClock>> uhr = world.dimensionType().defaultClock();
            // Without a default clock there is nothing to set, so this returns false without
            // trying reflection.
            if (uhr.isEmpty())
            {
                BBSToolsMod.LOG.warn("/bbstools tod: dimension {} has no clock of its own, nothing to set",
                    world.dimension().identifier());
                return false;
            }
            world.clockManager().setTotalTicks(uhr.get(), time);
            return true;
        }
        catch (LinkageError directFail)
        {
            /* Direct API unavailable — fall back to reflection below. */
            BBSToolsMod.LOG.debug("Direct setTimeOfDay missing ({}), falling back to reflection", directFail.toString());
        }
        catch (Throwable t)
        {
            BBSToolsMod.LOG.warn("Direct setTimeOfDay threw: {}", t.toString());
        }

        // Names are tried in order and the first that resolves and invokes wins; getMethod only
        // finds public methods that take a single long.
        String[] candidates = {"setTimeOfDay", "method_29199", "setDayTime"};
        for (String name : candidates)
        {
            try
            {
                Method m = world.getClass().getMethod(name, long.class);
                m.invoke(world, time);
                return true;
            }
            catch (NoSuchMethodException quiet)
            {
                /* fall through and try the next name */
            }
            catch (Throwable t)
            {
                // An invocation failure is logged, and the next name is still tried.
                BBSToolsMod.LOG.warn("Reflective {} threw: {}", name, t.toString());
            }
        }

        // Reached only when no candidate could be resolved and invoked.
        return false;
    }
}

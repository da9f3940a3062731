package com.norraria.bbstools.client.fx.effects;

import com.norraria.bbstools.client.fracture.CameraShakeManager;
import com.norraria.bbstools.client.fx.BBSFxState;
import com.norraria.bbstools.diag.BBSDiag;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.joml.Vector3f;

/**
 * Supernova-detonation lifecycle. Same scaffolding as {@link CrystalEffect}
 * — Fabric {@link ClientTickEvents} loop + {@link BBSFxState}-driven
 * timer — with a three-phase timing curve:
 * <pre>
 *     BUILD-UP   ticks 1..10    timer 0.0 → 0.3  (linear)
 *     PEAK+WAVE  ticks 11..30   timer 0.3 → 1.0  (linear)
 *     DECAY      ticks 31..90   timer 1.0 → 0.0  (linear)
 * </pre>
 * The flash timer is set to 1.0 at tick 30, then decays by 0.05/tick
 * during the decay phase.
 * <p>
 * Camera shake: soft pulses while the energy builds, one strong hit
 * at peak, then a tapering shake through the decay.
 */
public final class SupernovaEffect
{
    /** Tick at which the build-up phase ends. */
    private static final int TICKS_BUILDUP = 10;

    /** Tick at which the peak+wave phase ends. */
    private static final int TICKS_PEAK = 30;

    /** Tick at which the decay phase ends. */
    private static final int TICKS_DECAY = 90;

    private static int tick = 0;
    private static boolean active = false;
    private static boolean registered = false;

    private SupernovaEffect()
    {}

    public static synchronized void register()
    {
        // The single registration keeps one step per client tick.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
        BBSDiag.feature("fx-supernova").event("register").emit();
    }

    /** Glue — {@code SupernovaEffect.trigger(pos.x, pos.y, pos.z)}. */
    public static void trigger(float x, float y, float z)
    {
        BBSFxState.supernovaPos = new Vector3f(x, y, z);
        tick = 0;
        active = true;
        // flashTimer is not reset here, so it keeps any value NukeEffect wrote until tick 30.
        BBSFxState.supernovaTimer = 0.0F;
        BBSDiag.feature("fx-supernova").event("trigger")
            .field("pos", "(" + x + "," + y + "," + z + ")")
            .emit();
    }

    public static void cancel()
    {
        active = false;
        BBSFxState.supernovaTimer = 0.0F;
        // flashTimer is shared with NukeEffect, so this also blanks a running nuke flash.
        BBSFxState.flashTimer = 0.0F;
        // Only this cancel() zeroes tick, so getTick() reads 0 after a cancel but 91 after a
        // normal end.
        tick = 0;
        BBSDiag.feature("fx-supernova").event("cancel").emit();
    }

    private static void tick()
    {
        if (!active) return;
        tick += 1;

        if (tick <= TICKS_BUILDUP)
        {
            /* linear build: 0.0 → 0.3 */
            float t = (float) tick / (float) TICKS_BUILDUP;
            BBSFxState.supernovaTimer = t * 0.3F;
            // Five 0.4 pulses, on ticks 2, 4 .. 10. The timer reaches 0.3 at tick 10.
            if (tick % 2 == 0)
            {
                CameraShakeManager.addShake(0.4F);
            }
        }
        else if (tick <= TICKS_PEAK)
        {
            /* peak + expansion: 0.3 → 1.0 linear, flash at the end */
            float t = (float) (tick - TICKS_BUILDUP) / (float) (TICKS_PEAK - TICKS_BUILDUP);
            // Tick 20 gives 0.65 and tick 30 gives 1.0.
            BBSFxState.supernovaTimer = 0.3F + t * 0.7F;
            if (tick == TICKS_PEAK)
            {
                // The flash and the 2.5 hit fire once, on tick 30 only.
                BBSFxState.flashTimer = 1.0F;
                CameraShakeManager.addShake(2.5F);
            }
        }
        else if (tick <= TICKS_DECAY)
        {
            /* decay: 1.0 → 0.0 linear */
            float t = (float) (tick - TICKS_PEAK) / (float) (TICKS_DECAY - TICKS_PEAK);
            // Tick 60 gives 0.5 and tick 90 gives 0.
            BBSFxState.supernovaTimer = 1.0F - t;
            // Drops 0.05 per tick from 1.0, reaching zero around tick 50. The max keeps it from
            // going negative.
            BBSFxState.flashTimer = Math.max(0.0F, BBSFxState.flashTimer - 0.05F);
            // Fires on ticks 32, 40 .. 88; tick 88 adds about 0.017.
            if (tick % 8 == 0)
            {
                CameraShakeManager.addShake(0.5F * (1.0F - t));
            }
        }
        else
        {
            // Runs on tick 91.
            active = false;
            BBSFxState.supernovaTimer = 0.0F;
            BBSFxState.flashTimer = 0.0F;
            BBSDiag.feature("fx-supernova").event("done").emit();
        }

        // There is no active check here. Ticks 10..90 are logged; tick 91 is not a multiple of 10.
        if (tick % 10 == 0)
        {
            BBSDiag.feature("fx-supernova").event("tick")
                .field("t", tick)
                .field("timer", BBSFxState.supernovaTimer)
                .field("flash", BBSFxState.flashTimer)
                .emit();
        }
    }

    public static boolean isActive()
    {
        return active;
    }

    public static int getTick()
    {
        return tick;
    }
}

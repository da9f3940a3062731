/*
 * Runs a glitch storm as a tick-counted timeline that writes its radius and intensity into the
 * shared BBSFxState fields. register() hooks tick() onto the end of every client tick once;
 * trigger() stores the position, zeroes the values, resets the counter and arms the effect. Each
 * armed tick advances the counter and recomputes radius, intensity and shake for its phase, until
 * the final tick or cancel() disarms it. Nothing advances until register() has been called.
 */
package com.norraria.bbstools.client.fx.effects;

import com.norraria.bbstools.client.fracture.CameraShakeManager;
import com.norraria.bbstools.client.fx.BBSFxState;
import com.norraria.bbstools.diag.BBSDiag;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.joml.Vector3f;

/**
 * Glitch-storm lifecycle. Same shape as {@link CrystalEffect}: a Fabric
 * {@link ClientTickEvents} END_CLIENT_TICK loop driving the radius, the
 * intensity curve and the camera shake.
 * <p>
 * Timeline (in client ticks):
 *   - 1..60:    intensity 0→1 (linear), radius grows quadratic
 *   - 61..120:  intensity 1.0 (sustain)
 *   - 121..180: intensity and radius 1→0 (collapse)
 */
public final class GlitchEffect
{
    /** Peak radius. */
    private static final float MAX_RADIUS = 60.0F;

    /**
     * These are cumulative tick numbers, not durations: grow ends at 60, sustain at 120, collapse
     * at 180, and tick 181 takes the end branch.
     */
    private static final int TICKS_GROW = 60;
    private static final int TICKS_SUSTAIN = 120;
    private static final int TICKS_END = 180;

    /**
     * State is static, so only one storm runs at a time; a second trigger() restarts the timeline
     * at the new position.
     */
    private static int tick = 0;
    private static boolean active = false;
    /**
     * Without this guard a second register() would add another listener and advance tick twice per
     * client tick.
     */
    private static boolean registered = false;

    private GlitchEffect()
    {}

    public static synchronized void register()
    {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
        BBSDiag.feature("fx-glitch").event("register").emit();
    }

    /** Triggers the glitch storm around world coords. Glue: {@code GlitchEffect.trigger(pos.x, pos.y, pos.z)}. */
    public static void trigger(float x, float y, float z)
    {
        BBSFxState.glitchPos = new Vector3f(x, y, z);
        BBSFxState.glitchRadius = 0.0F;
        BBSFxState.glitchIntensity = 0.0F;
        tick = 0;
        active = true;
        CameraShakeManager.addShake(1.5F);
        BBSDiag.feature("fx-glitch").event("trigger")
            .field("pos", "(" + x + "," + y + "," + z + ")")
            .emit();
    }

    public static void cancel()
    {
        active = false;
        BBSFxState.glitchRadius = 0.0F;
        BBSFxState.glitchIntensity = 0.0F;
        BBSDiag.feature("fx-glitch").event("cancel").emit();
    }

    private static void tick()
    {
        if (!active) return;
        // Incremented before branching, so the first tick after trigger() is 1 and growth starts
        // at t = 1/60.
        tick += 1;

        if (tick <= TICKS_GROW)
        {
            float t = (float) tick / (float) TICKS_GROW;
            // Radius grows with t squared: at tick 30, t = 0.5, so radius = 60 * 0.25 = 15 while
            // intensity is already 0.5.
            BBSFxState.glitchRadius = MAX_RADIUS * t * t;
            BBSFxState.glitchIntensity = t;
            // Shake scales with t: at tick 60, t = 1, giving 0.4.
            if (tick % 4 == 0) CameraShakeManager.addShake(0.4F * t);
        }
        else if (tick <= TICKS_SUSTAIN)
        {
            BBSFxState.glitchRadius = MAX_RADIUS;
            BBSFxState.glitchIntensity = 1.0F;
            if (tick % 8 == 0) CameraShakeManager.addShake(0.5F);
        }
        else if (tick <= TICKS_END)
        {
            // t runs from 1/60 at tick 121 to 1 at tick 180, so both values fall linearly to 0
            // with no shake.
            float t = (float) (tick - TICKS_SUSTAIN) / (float) (TICKS_END - TICKS_SUSTAIN);
            BBSFxState.glitchRadius = MAX_RADIUS * (1.0F - t);
            BBSFxState.glitchIntensity = 1.0F - t;
        }
        else
        {
            active = false;
            BBSFxState.glitchRadius = 0.0F;
            BBSFxState.glitchIntensity = 0.0F;
            BBSDiag.feature("fx-glitch").event("done").emit();
        }

        // The active check skips the log on tick 181; ticks 20, 40 … 180 are logged.
        if (tick % 20 == 0 && active)
        {
            BBSDiag.feature("fx-glitch").event("tick")
                .field("t", tick)
                .field("r", BBSFxState.glitchRadius)
                .field("i", BBSFxState.glitchIntensity)
                .emit();
        }
    }

    public static boolean isActive()
    {
        return active;
    }
}

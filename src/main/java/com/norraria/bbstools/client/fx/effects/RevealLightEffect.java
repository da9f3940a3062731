package com.norraria.bbstools.client.fx.effects;

import com.norraria.bbstools.client.fx.BBSFxState;
import com.norraria.bbstools.diag.BBSDiag;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.joml.Vector3f;

/**
 * Toggleable reveal light. start() fades the intensity in and holds it;
 * stop() fades it back out, after which the effect ends on its own.
 */
public final class RevealLightEffect
{
    /** Fade-in length, in ticks. */
    private static final int FADE_IN_TICKS = 20;

    /** Fade-out length, in ticks. */
    private static final int FADE_OUT_TICKS = 20;

    /** Intensity at full toggle-on. */
    private static final float TARGET_INTENSITY = 0.6F;

    /** 0 = inactive, 1 = fading in, 2 = holding, 3 = fading out. */
    private static int phase = 0;

    private static int phaseTick = 0;
    private static boolean registered = false;

    private RevealLightEffect()
    {}

    public static synchronized void register()
    {
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
        BBSDiag.feature("fx-reveal-light").event("register").emit();
    }

    /** Glue — {@code RevealLightEffect.start(pos.x, pos.y, pos.z)}. */
    public static void start(float x, float y, float z)
    {
        BBSFxState.revealLightPos = new Vector3f(x, y, z);
        // start() in any phase restarts the fade-in from 0, even while holding at full.
        phase = 1;
        phaseTick = 0;
        BBSFxState.revealLightIntensity = 0.0F;
        BBSDiag.feature("fx-reveal-light").event("start")
            .field("pos", "(" + x + "," + y + "," + z + ")")
            .emit();
    }

    /** Starts the fade-out; the effect auto-ends once the fade finishes.
     * Ignored when inactive or already fading out. */
    public static void stop()
    {
        // Fade-out continues down from the current level; the fade is shortened to match.
        if (phase == 0 || phase == 3) return;
        phase = 3;
        phaseTick = Math.round((1.0F - BBSFxState.revealLightIntensity / TARGET_INTENSITY) * FADE_OUT_TICKS);
        BBSDiag.feature("fx-reveal-light").event("stop-fade").emit();
    }

    /** Abort cleanly, without a fade. */
    public static void cancel()
    {
        phase = 0;
        phaseTick = 0;
        BBSFxState.revealLightIntensity = 0.0F;
        BBSDiag.feature("fx-reveal-light").event("cancel").emit();
    }

    private static void tick()
    {
        if (phase == 0) return;
        // phaseTick keeps counting during hold but is unused there; stop() and start() reset it.
        phaseTick += 1;

        if (phase == 1)
        {
            float t = (float) phaseTick / (float) FADE_IN_TICKS;
            // Tick 10 gives 0.3. At tick 20 the phase switches to hold.
            BBSFxState.revealLightIntensity = TARGET_INTENSITY * t;
            if (phaseTick >= FADE_IN_TICKS)
            {
                phase = 2;
                phaseTick = 0;
                // Set explicitly so the hold starts at exactly TARGET_INTENSITY.
                BBSFxState.revealLightIntensity = TARGET_INTENSITY;
            }
        }
        else if (phase == 2)
        {
            /* hold — waits for explicit stop() */
            BBSFxState.revealLightIntensity = TARGET_INTENSITY;
        }
        else if (phase == 3)
        {
            float t = (float) phaseTick / (float) FADE_OUT_TICKS;
            // Tick 10 gives 0.3. Tick 20 gives 0 and ends the effect.
            BBSFxState.revealLightIntensity = TARGET_INTENSITY * (1.0F - t);
            if (phaseTick >= FADE_OUT_TICKS)
            {
                // revealLightPos is left as is; only the intensity marks the light as off.
                phase = 0;
                BBSFxState.revealLightIntensity = 0.0F;
                BBSDiag.feature("fx-reveal-light").event("done").emit();
            }
        }
    }

    public static boolean isActive()
    {
        // Returns true during the fade-out as well.
        return phase != 0;
    }
}

package com.norraria.bbstools.client.fx.effects;

import com.norraria.bbstools.client.fracture.CameraShakeManager;
import com.norraria.bbstools.client.fx.BBSFxState;
import com.norraria.bbstools.diag.BBSDiag;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.joml.Vector3f;

/**
 * Nuclear-bloom lifecycle. A Fabric {@link ClientTickEvents} END_CLIENT_TICK
 * loop with its state in {@link #tick} and {@link #active}. A single
 * trigger(x, y, z) call drives the entire bloom —
 * <ol>
 *   <li><b>Impact flash.</b> {@code BBSFxState.flashTimer} climbs 0.01→1 over
 *       5 ticks, then holds at 1.0 until the effect ends.</li>
 *   <li><b>Mushroom rise.</b> 120 ticks of {@code smokeRiseTimer} ramp
 *       0→1 (ease-out). The camera shake follows a decaying curve —
 *       strongest at impact, tapering as the rise completes.</li>
 *   <li><b>Sustain.</b> {@code smokeRiseTimer = 1.0} until tick 180.
 *       Then both timers → 0 and the effect ends.</li>
 * </ol>
 */
public final class NukeEffect
{
    /** Impact-flash ramp length, in ticks. */
    private static final int FLASH_RAMP_END = 5;

    /** Mushroom-rise length, in ticks. */
    private static final int SMOKE_RISE_END = 120;

    /** End of the sustain, in ticks. */
    private static final int SUSTAIN_END = 180;

    private static int tick = 0;
    private static boolean active = false;
    private static boolean registered = false;

    private NukeEffect()
    {}

    public static synchronized void register()
    {
        // The single registration keeps the bloom at one step per client tick.
        if (registered) return;
        registered = true;
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) (mc) -> tick());
        BBSDiag.feature("fx-nuke").event("register").emit();
    }

    /** Triggers the nuke at world coords. Glue: {@code NukeEffect.trigger(pos.x, pos.y, pos.z)}. */
    public static void trigger(float x, float y, float z)
    {
        BBSFxState.nukePos = new Vector3f(x, y, z);
        // Re-triggering, as MeteorEffect does on impact, restarts every phase at tick 0.
        tick = 0;
        active = true;
        /* all phases start at t=0; flashTimer starts slightly above zero */
        BBSFxState.flashTimer = 0.01F;
        BBSFxState.smokeRiseTimer = 0.0F;
        // This kick-off shake lands before the first tick.
        CameraShakeManager.addShake(2.5F);
        BBSDiag.feature("fx-nuke").event("trigger")
            .field("pos", "(" + x + "," + y + "," + z + ")")
            .emit();
    }

    public static void cancel()
    {
        active = false;
        // flashTimer is also written by SupernovaEffect, so this blanks its flash too.
        BBSFxState.flashTimer = 0.0F;
        BBSFxState.smokeRiseTimer = 0.0F;
        BBSDiag.feature("fx-nuke").event("cancel").emit();
    }

    private static void tick()
    {
        if (!active) return;
        tick += 1;

        if (tick <= FLASH_RAMP_END)
        {
            /* flash climbs to peak by the end of the ramp */
            float t = (float) tick / (float) FLASH_RAMP_END;
            // Tick 1 gives about 0.21 and tick 5 gives 1.0.
            BBSFxState.flashTimer = 0.01F + t * 0.99F;
        }
        else
        {
            /* hold the flash at max */
            BBSFxState.flashTimer = 1.0F;
        }

        // The flash block above runs on every tick, including the end tick. The END branch must
        // come after it so its zeroing of flashTimer is the last write.
        if (tick <= SMOKE_RISE_END)
        {
            /* smoke rise, eased out so it slows toward the top */
            float t = (float) tick / (float) SMOKE_RISE_END;
            // Ease-out: tick 60 gives 0.75 and tick 120 gives 1.0.
            BBSFxState.smokeRiseTimer = 1.0F - (1.0F - t) * (1.0F - t);

            if (tick % 10 == 0)
            {
                // Fires on ticks 10, 20 .. 120, falling from 0.54 to 0.
                CameraShakeManager.addShake(0.6F * (1.0F - t));
            }
        }
        else if (tick <= SUSTAIN_END)
        {
            BBSFxState.smokeRiseTimer = 1.0F;
        }
        else
        {
            // Runs on tick 181.
            active = false;
            BBSFxState.smokeRiseTimer = 0.0F;
            BBSFxState.flashTimer = 0.0F;
            BBSDiag.feature("fx-nuke").event("done").emit();
        }

        // There is no active check here. Ticks 20..180 are logged, and an end tick that is a
        // multiple of 20 would log zeros.
        if (tick % 20 == 0)
        {
            BBSDiag.feature("fx-nuke").event("tick")
                .field("t", tick)
                .field("smoke", BBSFxState.smokeRiseTimer)
                .field("flash", BBSFxState.flashTimer)
                .emit();
        }
    }

    public static boolean isActive()
    {
        return active;
    }
}

/*
 * Client entry point that registers the timer ground guidance when the client mod initializes.
 */
package braridor.bbs_mod.film.markers;

import net.fabricmc.api.ClientModInitializer;

public final class TimerGroundClient implements ClientModInitializer
{
    @Override
    public void onInitializeClient()
    {
        TimerGroundGuidance.register();
    }
}

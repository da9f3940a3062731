// Stand-in for the game's frame timing (host; not rebuilt).
package net.minecraft.client;

public interface DeltaTracker
{
    /** Timing for a frame drawn right at a tick: the partial tick is 1 (the current tick's state). */
    DeltaTracker ONE = (runsNormally) -> 1.0F;

    /** How far the frame lies between the previous and the current tick, 0 to 1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}

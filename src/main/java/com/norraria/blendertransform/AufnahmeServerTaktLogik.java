package com.norraria.blendertransform;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.utils.VideoRecorder;

/**
 * Server-Takt waehrend einer Videoaufnahme: der Tick laeuft so oft, wie der
 * Rekorder Server-Ticks vorgibt.
 */
public final class AufnahmeServerTaktLogik
{
    private AufnahmeServerTaktLogik() {}

    /**
     * Ohne Aufnahme genau ein Tick; bei Aufnahme so viele, bis
     * {@code lastServerTicks} {@code serverTicks} erreicht.
     */
    public static void takten(Runnable original)
    {
        VideoRecorder rekorder = BBSModClient.getVideoRecorder();

        if (rekorder == null || !rekorder.isRecording())
        {
            /* Normal play: unchanged behavior. */
            original.run();

            return;
        }

        // Runs the ticks still owed; if serverTicks has not grown since the last call, no tick
        // runs and the server stands still.
        while (rekorder.lastServerTicks < rekorder.serverTicks)
        {
            original.run();
            // Counted after each run, so a tick that throws is not counted and will run again on
            // the next call.
            rekorder.lastServerTicks++;
        }
    }
}

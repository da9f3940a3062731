package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

/**
 * Fasst mehrere Wiedergabe-Updates desselben Ziels im selben Render-Frame zusammen,
 * sodass die Simulation hoechstens einmal pro Frame weiterlaeuft.
 */
public final class PlaybackDecoupleLogik {
    /**
     * Per-target field holding the last render frame id handled, read and written through
     * MixinBruecke.
     */
    private static final String FELD_LAST_FRAME_ID = "bbstools$lastUpdateFrameId";

    private PlaybackDecoupleLogik() {}

    /**
     * Liefert {@code true}, wenn dieses Ziel diesen Render-Frame bereits
     * verarbeitet hat — der Aufrufer muss seine Arbeit ueberspringen.
     */
    public static boolean coalescePerFrame(Object ziel) {
        if (!BBSPerfConfig.ENABLE_PLAYBACK_SIM_DECOUPLE) {
            return false;
        }
        long fid = BBSPerfConfig.bbstoolsRenderFrameId;
        Object gespeichert = MixinBruecke.feldLesen(ziel, FELD_LAST_FRAME_ID);
        // A missing or non-Long value counts as -1, so a target seen for the first time is
        // processed unless the frame id is itself -1.
        long letzte = gespeichert instanceof Long ? (Long) gespeichert : -1L;
        if (fid == letzte) {
            BBSPerfConfig.playbackTickSkips++;
            return true;
        }
        // E.g. in frame 42 the first call stores 42 and runs; a second call sees 42 and is
        // skipped.
        MixinBruecke.feldSchreiben(ziel, FELD_LAST_FRAME_ID, fid);
        return false;
    }
}

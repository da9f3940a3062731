package com.norraria.bbstools.client.solid;

import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.utils.VideoRecorder;

/**
 * Zentrale Entscheidung "Solid Preview jetzt aktiv?".
 *
 * <p>Solid ist eine reine Live-Vorschau und nie fuer den Export gedacht.</p>
 *
 * <p><b>Env-Gate:</b> {@link BBSPerfConfig#ENABLE_FAST_PATH}.</p>
 *
 * <p><b>Auto-Deaktivierung beim Export:</b> nimmt der Video-Recorder
 * gerade auf ({@code BBSModClient.getVideoRecorder().isRecording()})
 * oder steht ein verzoegerter Export an
 * ({@code isVideoExportDelayPending()}), ist Solid Preview aus. Schlaegt
 * diese Pruefung fehl, gilt ebenfalls "Export laeuft".</p>
 */
public final class SolidVorschau {

    /**
     * {@code true} wenn Solid Preview gerade gerendert werden darf.
     */
    public static boolean aktiv() {
        // A missing setting counts as preview off.
        if (BBSSettings.solidPreview == null
                || !BBSSettings.solidPreview.get())  return false;
        if (!BBSPerfConfig.ENABLE_FAST_PATH)         return false;

        // Flags are checked first; the recorder check runs only when both are set.
        if (exportiertGerade())                      return false;

        // The world-rendering check comes last, so the preview is never active outside world
        // rendering.
        return BBSRendering.isRenderingWorld();
    }

    private static boolean exportiertGerade() {
        try {
            VideoRecorder aufzeichner = BBSModClient.getVideoRecorder();
            if (aufzeichner != null && aufzeichner.isRecording()) return true;
            if (BBSModClient.isVideoExportDelayPending())         return true;
        } catch (Throwable egal) {
            // Any Throwable while checking counts as an export in progress, so a failing check
            // switches the preview off rather than on.
            return true;
        }
        return false;
    }

    private SolidVorschau() {}
}

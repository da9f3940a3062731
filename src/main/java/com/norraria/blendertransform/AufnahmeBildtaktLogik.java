package com.norraria.blendertransform;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.utils.VideoRecorder;

/**
 * Bildtakt waehrend einer Videoaufnahme: setzt {@code canRender}, zaehlt die
 * Server-Ticks fuer die Aufnahme und die gehaltenen Bilder. Die Ergebnisse
 * kommen als Feld zurueck, die Indizes stehen in den Konstanten.
 */
public final class AufnahmeBildtaktLogik
{
    /* Rueckgabefelder von takt()/shaderTakt(). */
    public static final int REST = 0;           // Rest
    /**
     * shaderTakt() does not use these indices; it returns four slots: counter, frame time, held
     * count, and a recording flag of 1 or 0.
     */
    public static final int TAKTE = 1;          // Takte
    public static final int LETZTE_MS = 2;      // letzteZeit (nur Takt)
    public static final int GEHALTENE = 3;      // gehaltene Bilder
    public static final int LETZTE_BILDZEIT = 4; // letzteBildzeit (nur Takt)
    public static final int RUECKGABE = 5;      // ganze Ticks, 0 wenn verworfen, -1 wenn keine Aufnahme
    public static final int KEINE_RUECKGABE = -1;

    private AufnahmeBildtaktLogik() {}

    /**
     * Bildtakt: Rest, Takte, Zeitstempel, gehaltene Frames, Bildzeit.
     */
    public static double[] takt(long jetztMs, float rest, float takte, long letzteMs,
                                int gehaltene, long letzteBildzeit)
    {
        VideoRecorder rekorder = BBSModClient.getVideoRecorder();

        if (rekorder == null || !rekorder.isRecording())
        {
            /* Keine Aufnahme: Werte unveraendert zurueck. */
            return new double[] {rest, takte, letzteMs, 0, 0, -1};
        }

        // On the first recorded frame the remainder is cleared, and takte below becomes 0, so no
        // server tick runs before the first frame.
        if (rekorder.getCounter() == 0)
        {
            rest = 0.0F;
        }

        if (gehaltene != 0)
        {
            /* Gehaltenes Bild: nichts rendern, nur weiterzaehlen. */
            BBSRendering.canRender = false;

            // A held frame reports 0 whole ticks, so the server does not advance.
            return new double[] {rest, takte, letzteMs, weiterZaehlen(gehaltene), letzteBildzeit, 0.0};
        }

        if (BBSSettings.videoLimitFrameRate.get().booleanValue())
        {
            // At 30 fps: 1000 / 30 = 33.3, truncated to 33 ms between frames.
            long abstand = (long) (1000F / BBSRendering.getVideoFrameRate());

            /* Bildratenbremse: zu frueh -> dieses Bild verwerfen. */
            if (jetztMs - letzteBildzeit < abstand)
            {
                BBSRendering.canRender = false;

                // A dropped frame keeps letzteBildzeit, so the next frame is measured from the
                // last rendered one.
                return new double[] {rest, takte, letzteMs, gehaltene, letzteBildzeit, 0.0};
            }

            letzteBildzeit = jetztMs;
        }

        // At 60 fps: 20 / 60 ≈ 0.333 ticks per frame, so every third frame yields one whole tick;
        // the fraction carries in rest.
        takte = rekorder.getCounter() == 0 ? 0.0F : 20F / BBSRendering.getVideoFrameRate();
        rest += takte;

        // The cast truncates, so for non-negative input rest stays in [0, 1).
        int ganze = (int) rest;

        rest -= ganze;
        // AufnahmeServerTaktLogik drains this total by running that many server ticks.
        rekorder.serverTicks += ganze;
        BBSRendering.canRender = true;

        return new double[] {rest, takte, jetztMs, weiterZaehlen(gehaltene), letzteBildzeit, ganze};
    }

    /**
     * Shader-Bildtakt: Zaehler und letzte Bildzeit, gehaltene Frames, Aufnahmeflag.
     */
    public static double[] shaderTakt(float zaehler, float letzteBildzeit, int gehaltene)
    {
        VideoRecorder rekorder = BBSModClient.getVideoRecorder();

        if (rekorder == null || !rekorder.isRecording())
        {
            /* Keine Aufnahme: Werte unveraendert zurueck. */
            return new double[] {zaehler, letzteBildzeit, 0, 0};
        }

        float bildrate = BBSRendering.getVideoFrameRate();

        if (gehaltene == 0)
        {
            // Holds ticks per frame, e.g. 20 / 30 ≈ 0.667; zaehler advances by one frame's length
            // in seconds, 1 / 30.
            letzteBildzeit = 20F / bildrate;
            zaehler += 1F / bildrate;
        }

        return new double[] {zaehler, letzteBildzeit, weiterZaehlen(gehaltene), 1.0};
    }

    /** Zaehlt die gehaltenen Bilder weiter, bis videoHeldFrames erreicht ist, dann wieder ab 0. */
    private static int weiterZaehlen(int gehaltene)
    {
        int naechste = gehaltene + 1;

        // With videoHeldFrames 3 the count goes 0, 1, 2, 0; with 1 or less it is always 0.
        return naechste >= BBSSettings.videoHeldFrames.get().intValue() ? 0 : naechste;
    }
}

package com.norraria.blendertransform;

import braridor.bbs_mod.film.VideoExportSession;
import braridor.bbs_mod.film.replays.Replay;

/** "Nur in der Vorschau zeigen" blendet die Gestalt waehrend eines Exports aus, in der Vorschau bleibt sie zu sehen. */
public final class NurVorschauLogik {
    private NurVorschauLogik() {}

    /**
     * Hides only while drawing during an export; preview rendering and a null replay still show
     * the form.
     */
    public static boolean ueberspringen(Replay replay, boolean zeichnet) {
        return zeichnet
            && replay != null
            && replay.nurVorschau.get()
            && VideoExportSession.laeuftExport();
    }
}

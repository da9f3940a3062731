package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.camera.clips.misc.TrackerClientClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Logik-Helfer für {@code UiFilmControllerTrackerPovMixin}.
 *
 * <p>Wechselt beim Beginn des Steuerns automatisch in POV-Modus 3 und stellt
 * beim Ende den vorherigen Modus wieder her. Der Wechsel erfolgt nur, wenn:</p>
 * <ul>
 *   <li>am Playhead ein {@code TrackerClientClip} aktiv ist und</li>
 *   <li>das ausgewählte Replay ein Modell mit "player" im Pfad nutzt.</li>
 * </ul>
 */
public final class UiFilmControllerTrackerPovLogik {

    /**
     * Both values are stored on the controller instance through MixinBruecke, so each controller
     * keeps its own state.
     */
    private static final String FELD_POV_VORHER = "bbstools$povBeforeTrackerSnap";
    private static final String FELD_WAR_CONTROLLING = "bbstools$wasControlling";

    private UiFilmControllerTrackerPovLogik() {}

    /**
     * Merkt sich, ob vor dem Aufruf gesteuert wurde.
     */
    public static void captureBefore(UIFilmController self) {
        // Must run before the wrapped call. autoSnapPov compares this stored value with the
        // controlling state after the call.
        MixinBruecke.feldSchreiben(self, FELD_WAR_CONTROLLING, self.isControlling());
    }

    /**
     * Vergleicht den Steuerzustand vor und nach dem Aufruf und wechselt den POV.
     */
    public static void autoSnapPov(UIFilmController self) {
        boolean nowControlling = self.isControlling();
        Object wasControllingObj = MixinBruecke.feldLesen(self, FELD_WAR_CONTROLLING);
        // A missing or non-Boolean value counts as "not controlling", so only a start of control
        // can be detected before the first capture.
        boolean wasControlling = (wasControllingObj instanceof Boolean b) && b;

        // Steuern beginnt: auf POV-Modus 3 wechseln.
        if (!wasControlling && nowControlling) {
            // If the mode is already 3, nothing is remembered, so the mode is left as it is when
            // control ends.
            if (self.getPovMode() == 3) return;          // schon im Modus 3
            if (!isTrackerActiveAtCursor(self)) return;  // kein Tracker-Clip am Playhead
            if (!isCurrentReplayPlayerShaped(self)) return;
            // Aktuellen POV merken, um ihn beim Ende wiederherzustellen.
            MixinBruecke.feldSchreiben(self, FELD_POV_VORHER, self.getPovMode());
            // The previous mode is stored before switching, so the end branch can restore it.
            self.setPov(3);
            return;
        }

        // Steuern endet: gemerkten POV wiederherstellen, falls vorhanden.
        if (wasControlling && !nowControlling) {
            Object povVorherObj = MixinBruecke.feldLesen(self, FELD_POV_VORHER);
            // -1 means "nothing stored". An end of control without an earlier snap restores
            // nothing.
            int povVorher = (povVorherObj instanceof Integer i) ? i : -1;
            if (povVorher >= 0) {
                self.setPov(povVorher);
                // Cleared after use so that a later end of control does not restore an old mode.
                MixinBruecke.feldSchreiben(self, FELD_POV_VORHER, -1);
            }
        }
    }

    /**
     * Prüft, ob am aktuellen Cursor-Tick ein {@code TrackerClientClip} aktiv ist.
     */
    private static boolean isTrackerActiveAtCursor(UIFilmController self) {
        // Any exception, such as a null panel or data, counts as "no tracker".
        try {
            Film film = self.panel.getData();
            if (film == null) return false;
            int tick = self.panel.getCursor();
            // Only clips active at the cursor tick count, not clips elsewhere in the film.
            for (Clip c : film.camera.getClips(tick)) {
                if (c instanceof TrackerClientClip) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Prüft, ob das ausgewählte Replay ein {@code ModelForm} nutzt, dessen
     * Modellpfad "player" enthält (ohne Groß-/Kleinschreibung).
     */
    private static boolean isCurrentReplayPlayerShaped(UIFilmController self) {
        try {
            Replay r = self.panel.replayEditor.replaysList.replays.getSelectedReplayFirst();
            if (r == null) return false;
            Form f = r.form.get();
            if (!(f instanceof ModelForm mf)) return false;
            String path = mf.model.get();
            if (path == null) return false;
            // A substring match after lowercasing, so "Player" anywhere in the path also matches.
            return path.toLowerCase().contains("player");
        } catch (Throwable ignored) {}
        return false;
    }
}

/*
 * Opens the quick replay overlay for a film that has replays and, when the film panel has a replay
 * selected, holds that exact replay, then writes the replay picked in the overlay back into the
 * panel's replay editor. oeffnen reads the panel and its selection, findeFilm tries the panel's
 * film, then the recorder's film, then each running controller's film, and the overlay gets
 * uebernehmen as its callback. uebernehmen looks the panel up again when the pick happens and
 * applies only a replay that belongs to the panel's current film.
 */
package braridor.bbs_mod.ui.film.replays.overlays;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.Recorder;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;

/**
 * Öffnet das Replay-Schnellauswahl-Overlay für einen passenden Film und schreibt die dort
 * gewählte Replay zurück in den Replay-Editor des Filmpanels.
 */
public final class QuickReplayWelt {
    private QuickReplayWelt() {
    }

    public static void oeffnen() {
        UIFilmPanel panel = filmPanel();
        // Without a panel there is no selection, so any film with at least one replay qualifies.
        Replay gewaehlt = panel == null ? null : panel.replayEditor.getReplay();
        Film film = findeFilm(panel, gewaehlt);

        // If no film has replays, or none holds the selected replay, no overlay is opened.
        if (film == null) {
            return;
        }

        UIQuickReplayOverlayPanel.open(new UIQuickReplayOverlayPanel(
            film.replays.getList(),
            gewaehlt,
            QuickReplayWelt::uebernehmen
        ));
    }

    private static void uebernehmen(Replay replay) {
        UIFilmPanel panel = filmPanel();

        // The panel's film may have changed while the overlay was open; the contains check keeps a
        // replay of another film, such as one from the recorder or a controller, out of the
        // editor.
        if (panel != null && panel.getData() != null && panel.getData().replays.getList().contains(replay)) {
            panel.replayEditor.setReplay(replay);
        }
    }

    private static UIFilmPanel filmPanel() {
        UIDashboard dashboard = BBSModClient.getDashboardIfCreated();

        // A null dashboard yields a null panel, which both callers check before use.
        return dashboard == null ? null : dashboard.getPanel(UIFilmPanel.class);
    }

    /**
     * Sucht den ersten brauchbaren Film: zuerst den des Filmpanels, dann den des Recorders,
     * dann den der laufenden Film-Controller; sonst {@code null}.
     */
    private static Film findeFilm(UIFilmPanel panel, Replay gewaehlt) {
        if (panel != null && brauchbar(panel.getData(), gewaehlt))
        {
            return panel.getData();
        }

        Recorder recorder = BBSModClient.getFilms().getRecorder();
        if (recorder != null && brauchbar(recorder.film, gewaehlt))
        {
            return recorder.film;
        }

        for (BaseFilmController controller : BBSModClient.getFilms().getControllers())
        {
            if (brauchbar(controller.film, gewaehlt))
            {
                return controller.film;
            }
        }

        return null;
    }

    private static boolean brauchbar(Film film, Replay gewaehlt) {
        // For example, with nothing selected the first non-empty film wins; with a replay
        // selected, a film lacking that instance is skipped even if it has replays.
        return film != null && !film.replays.getList().isEmpty()
            && (gewaehlt == null || film.replays.getList().contains(gewaehlt));
    }
}

/*
 * Runs automatic audio placement on the chosen replays of the panel's film, records an undo step,
 * saves the film and reports the outcome as notifications. The report from AutoAudio decides which
 * messages appear. A missing emitter ends with a single error. Otherwise a success or info message
 * may be followed by errors that list unknown sounds and missing files, or that report a cap being
 * hit.
 */
package braridor.bbs_mod.ui.film.replays;

import java.util.List;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.autoaudio.AutoAudio;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;

/**
 * Die Kontextaktion „Auto audio" für ausgewählte Replays
 */
public final class AutoAudioAktion
{
    public static final IKey AUTO_AUDIO = L10n.lang("bbs.ui.film.replays.context.auto_audio");

    private static final IKey DONE = L10n.lang("bbs.ui.film.replays.context.auto_audio_done");
    private static final IKey NO_EMITTER = L10n.lang("bbs.ui.film.replays.context.auto_audio_no_emitter");
    private static final IKey NEVER_FIRES = L10n.lang("bbs.ui.film.replays.context.auto_audio_never_fires");
    private static final IKey UNKNOWN = L10n.lang("bbs.ui.film.replays.context.auto_audio_unknown");
    private static final IKey NO_FILE = L10n.lang("bbs.ui.film.replays.context.auto_audio_no_file");
    private static final IKey CAPPED = L10n.lang("bbs.ui.film.replays.context.auto_audio_capped");

    private AutoAudioAktion()
    {}

    /**
     * Wendet Auto-Audio auf die ausgewählten Replays an, speichert den Film
     * und meldet das Ergebnis
     */
    public static void ausfuehren(UIFilmPanel panel, List<Replay> selected, UIContext context)
    {
        Film film = panel == null ? null : panel.getData();

        // Nothing happens without a film, a context or at least one selected replay; in that case
        // the film is neither changed nor saved.
        if (film == null || context == null || selected.isEmpty())
        {
            return;
        }

        AutoAudio.Bericht bericht = AutoAudio.anwenden(film, selected);

        if (panel.getUndoHandler() != null)
        {
            panel.getUndoHandler().submitUndo();
        }

        // Undo and save run before any check of the report, so the film is stored even when the
        // report then leads to an error.
        panel.save();

        if (bericht.ohneEmitter())
        {
            context.notifyError(NO_EMITTER);

            return;
        }

        if (!bericht.leer())
        {
            context.notifySuccess(DONE.format(bericht.angelegt(), bericht.entfernt()));
        }
        else if (bericht.ohneTon().isEmpty() && bericht.ohneDatei().isEmpty())
        {
            /* Nichts geändert und keine Fehler: trotzdem eine Rückmeldung geben */
            context.notifyInfo(NEVER_FIRES);
        }

        // These errors do not depend on the success path: a report with changes can still list
        // replays without a sound or a file.
        if (!bericht.ohneTon().isEmpty())
        {
            context.notifyError(UNKNOWN.format(String.join(", ", bericht.ohneTon())));
        }

        if (!bericht.ohneDatei().isEmpty())
        {
            context.notifyError(NO_FILE.format(String.join(", ", bericht.ohneDatei())));
        }

        if (bericht.abgeschnitten())
        {
            context.notifyError(CAPPED.format(512));
        }
    }
}

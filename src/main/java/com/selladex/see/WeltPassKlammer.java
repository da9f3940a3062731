package com.selladex.see;

import com.selladex.util.RenderThread;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.client.Erweiterungen;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.ui.film.UIFilmPanel;

/**
 * Klammer um einen Welt-Pass: {@link #anwenden()} setzt den POV auf 0 und deaktiviert
 * alle aktiven Replays, deren Form ein Modell mit {@code model.bobj} ist;
 * {@link #zuruecknehmen(int)} aktiviert sie wieder und stellt POV und Cursor her.
 * Alle Zustandsaenderungen laufen ueber {@link RenderThread}.
 */
final class WeltPassKlammer {

    private final UIFilmPanel panel;
    /**
     * This holds only the replays this instance disabled itself. Replays that were already
     * disabled are never switched on by zuruecknehmen.
     */
    private final List<Replay> versteckt = new ArrayList<>();
    private int povVorher;

    WeltPassKlammer(UIFilmPanel panel) {
        this.panel = panel;
    }

    /**
     * Liefert einen fertigen Fehler-JSON, wenn {@link Erweiterungen#kameraExtern()} meldet,
     * dass die BBS-Kamera von aussen gefahren wird; sonst {@code null}.
     */
    static String besitzGuard() {
        if (Erweiterungen.kameraExtern()) {
            return "{\"error\":\"Blender faehrt die BBS-kamera (Drive BBS camera an) — erst freigeben, sonst zeigt der sweep die Blender-pose statt der film-fahrt\"}";
        }
        return null;
    }

    /** Versteckt die Modell-Replays und setzt den POV auf 0, auf dem Renderthread. */
    void anwenden() {
        RenderThread.submit(() -> {
            // The previous POV is read inside the render-thread task, just before it is
            // overwritten.
            povVorher = panel.getController().getPovMode();
            panel.getController().setPov(0);

            for (Replay replay : panel.getData().replays.getList()) {
                // Replays that are already disabled are skipped, so they stay off after
                // zuruecknehmen.
                if (!replay.enabled.get()) {
                    continue;
                }
                Form form = replay.form.get();

                if (form instanceof ModelForm modelForm) {
                    File bobj = BBSMod.getAssetsPath("models/" + modelForm.model.get() + "/model.bobj");

                    // A replay is hidden only when the model folder actually contains a model.bobj
                    // file.
                    if (bobj.isFile()) {
                        replay.enabled.set(false);
                        // fuer zuruecknehmen merken
                        versteckt.add(replay);
                    }
                }
            }

            // Entities are rebuilt only when the set of enabled replays changed.
            if (!versteckt.isEmpty()) {
                panel.getController().createEntities();
            }
            return "";
        });
    }

    /**
     * Macht {@link #anwenden()} rueckgaengig: aktiviert die versteckten Replays wieder,
     * baut die Entities neu und stellt POV und Cursor her.
     */
    void zuruecknehmen(int cursor) {
        // Errors are swallowed so that, when this runs in a finally block, an exception here does
        // not replace the caller's result or exception.
        try {
            RenderThread.submit(() -> {
                for (Replay replay : versteckt) {
                    replay.enabled.set(true);
                }
                if (!versteckt.isEmpty()) {
                    panel.getController().createEntities();
                }
                // POV and cursor are restored even when no replay was hidden.
                panel.getController().setPov(povVorher);
                panel.setCursor(cursor);
                return "";
            });
        } catch (Throwable ignorieren) {
            // Aufraeumen ist best-effort
        }
    }
}

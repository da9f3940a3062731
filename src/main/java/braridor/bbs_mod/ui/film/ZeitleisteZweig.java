package braridor.bbs_mod.ui.film;

import java.util.function.Predicate;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.PerLimbService;
import braridor.bbs_mod.ui.film.replays.UIReplaysEditor;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.graphs.UIKeyframeDopeSheet;
import braridor.bbs_mod.utils.Pair;

/**
 * Hilfsfunktionen fuer die Zeitleiste des Film-Panels: Loop-Klicks,
 * Editor-Umschaltung, Properties, Magnet, Knochen-Filter und Kanalsuche.
 */
public final class ZeitleisteZweig
{
    /**
     * Holds only static helpers and is never instantiated.
     */
    private ZeitleisteZweig()
    {}

    /**
     * Der Loop-Klick: erster → Anker, zweiter → Bereich, dritter → Loop
     * abwerfen.
     */
    public static final class LoopInput
    {
        /**
         * The film that the pending anchor belongs to. It is compared by identity, so switching
         * films drops a half-finished anchor.
         */
        private Film film;

        /** Anker gesetzt, Bereich fehlt noch → der naechste Klick zieht ihn. */
        private boolean pending;

        public void klick(UIFilmPanel panel, int cursor)
        {
            /* Ein anderer Film beginnt ohne halbe Anker-Sequenz. */
            if (this.film != panel.getData())
            {
                this.film = panel.getData();
                this.pending = false;
            }

            UIClips clips = panel.cameraEditor.clips;
            /* Ein vollstaendiger Loop steht schon → der Klick hebt ihn auf. */
            boolean loopactive = clips.loopMin != clips.loopMax && clips.loopMax != 0;

            // There are three outcomes. An active loop is cleared. Otherwise a new anchor is set
            // when no anchor is waiting and loopMin is 0, when an end already exists, or when the
            // cursor is at or before loopMin. Any other click sets the end. Since && binds tighter
            // than ||, pending only counts together with loopMin being 0.
            if (loopactive)
            {
                clips.loopMin = 0;
                clips.loopMax = 0;
                this.pending = false;
            }
            else if (!this.pending && clips.loopMin == 0 || clips.loopMax != 0 || cursor <= clips.loopMin)
            {
                /* Anker setzen; ein Klick vor/an loopMin ergaebe keinen gueltigen
                 * Bereich und wird darum ebenfalls zum Anker. */
                clips.setLoopMin();
                // Clearing the end keeps the state as "anchor only", so loopactive stays false on
                // the next click.
                clips.loopMax = 0;
                this.pending = true;
            }
            else
            {
                clips.setLoopMax();
                this.pending = false;
            }
        }
    }

    /**
     * Zeigt den passenden Editor, falls er nicht sichtbar ist:
     * {@code modus} 2 → Kamera-Editor, sonst der Replay-Editor.
     */
    public static void anwenden(UIFilmPanel panel, int modus)
    {
        if (panel == null || panel.getData() == null)
        {
            return;
        }

        // Any mode other than 2, including unknown values, selects the replay editor.
        UIElement ziel = modus == 2 ? panel.cameraEditor : panel.replayEditor;

        // Only a hidden editor is shown, so repeated calls do not run showPanel again.
        if (!ziel.isVisible())
        {
            panel.showPanel(ziel);
        }
    }

    /**
     * Zeichnet das Lineal der Kamera-Clips in die Keyframe-Ansicht.
     */
    public static void linealDekor(UIContext context, UIKeyframes view, UIClipsPanel cameraEditor, Film film)
    {
        UIReplaysEditor.renderRuler(context, view, cameraEditor, film.camera, 0);
    }

    /**
     * Schaltet die Properties von Kamera- und Replay-Editor und bindet sie,
     * ausserhalb des Editorbereichs, an das Paket der Properties-Ansicht.
     */
    public static void propertiesSchalten(UIFilmPanel panel, boolean mainActive, boolean editAreaActive, boolean cameraVisible, boolean replayVisible)
    {
        // Targets are rebound only outside the edit area and only when the properties view is a
        // UIPropertiesNano. Otherwise the earlier targets stay.
        if (!editAreaActive && panel.replayEditor.replayProperties != null
            && panel.replayEditor.replayProperties.propsNano instanceof UIPropertiesNano nano)
        {
            /* Auch die Ziel-Bindung der Editoren folgt dem gewaehlten Paket. */
            panel.cameraEditor.target(nano.clipHost());
            panel.actionEditor.target(nano.clipHost());
        }

        // Both editors always get the same visibility: shown if any of the three flags is set.
        panel.cameraEditor.setPropertiesVisible(cameraVisible || replayVisible || mainActive);
        panel.replayEditor.setPropertiesVisible(cameraVisible || replayVisible || mainActive);
    }

    /**
     * Das Element, in dem die Keyframe-Properties sitzen: der Host der
     * Properties-Ansicht, falls vorhanden, sonst {@code editArea}.
     */
    public static UIElement keyframeHost(UIFilmPanel panel)
    {
        if (panel != null && panel.replayEditor != null && panel.replayEditor.replayProperties != null
            && panel.replayEditor.replayProperties.propsNano instanceof UIPropertiesNano nano)
        {
            return nano.keyHost();
        }

        // A null panel yields null.
        return panel == null ? null : panel.editArea;
    }

    /* ═════════════════════════════════  MAGNET UND KNOCHEN  ═════════════════════════════════ */

    private static boolean magnetAus;
    /**
     * Both flags are static and start false, so the magnet starts on and the bone filter starts
     * off. Both are shared by every panel.
     */
    private static boolean nurBone;

    public static boolean istMagnet()
    {
        return !magnetAus;
    }

    public static void magnetToggle()
    {
        magnetAus = !magnetAus;
    }

    public static boolean istBoneFilter()
    {
        return nurBone;
    }

    public static void boneFilterToggle(UIFilmPanel panel)
    {
        // The flag flips even when the panel is null. In that case boneFilterAnwenden returns
        // without applying anything.
        nurBone = !nurBone;

        boneFilterAnwenden(panel);
    }

    /** Variante ohne Panel: holt das Film-Panel aus dem Dashboard. */
    public static void boneFilterToggle()
    {
        // Without a dashboard the flag still toggles, but no filter is applied.
        boneFilterToggle(BBSModClient.getDashboard() == null
            ? null
            : BBSModClient.getDashboard().getPanel(UIFilmPanel.class));
    }

    /** Der aktuelle Begriff der Kanalsuche, nie {@code null}. */
    public static String kanalSuche()
    {
        // An unset term reads as the empty string.
        return kanalSuche == null ? "" : kanalSuche;
    }

    private static String kanalSuche;

    public static void kanalSuche(String text)
    {
        kanalSuche = text == null ? "" : text;
    }

    public static void boneFilterAnwenden(UIFilmPanel panel)
    {
        if (panel == null || panel.replayEditor == null || panel.replayEditor.keyframeEditor == null)
        {
            return;
        }

        UIKeyframeDopeSheet dope = panel.replayEditor.keyframeEditor.view.getDopeSheet();

        if (dope == null)
        {
            return;
        }

        // The term is lowercased once here, and KanalFilter compares it against lowercased titles
        // and ids.
        String suche = kanalSuche().toLowerCase();

        // With neither filter active, any extra filter is dropped. The scroll size is recomputed
        // only if one was actually removed.
        if (!nurBone && suche.isEmpty())
        {
            if (dope.zusatzFilter != null)
            {
                dope.zusatzFilter = null;
                dope.updateScrollSize();
            }

            return;
        }

        /* Das Filter wird nur neu gebaut, wenn sich die Bedingung geaendert hat. */
        String kennung = (nurBone ? "b|" : "|") + suche;

        // The key combines the bone flag and the term. Bone on with "arm" gives "b|arm"; bone off
        // gives "|arm". An equal key keeps the existing filter and its scroll size.
        if (dope.zusatzFilter instanceof KanalFilter altes && altes.kennung.equals(kennung))
        {
            return;
        }

        dope.zusatzFilter = new KanalFilter(kennung, nurBone, suche, panel.replayEditor);
        // The scroll size is recomputed because the filter changes which sheets are listed.
        dope.updateScrollSize();
    }

    /** Spur-Filter aus Kanalsuche und Knochen-Filter. */
    private static final class KanalFilter implements Predicate<UIKeyframeSheet>
    {
        /** Was die Instanz meint — {@link #boneFilterAnwenden} baut neu nur bei Wechsel. */
        final String kennung;

        private final boolean bone;
        private final String suche;
        private final UIReplaysEditor editor;

        KanalFilter(String kennung, boolean bone, String suche, UIReplaysEditor editor)
        {
            this.kennung = kennung;
            this.bone = bone;
            this.suche = suche;
            this.editor = editor;
        }

        /** {@code true} = zeigen. */
        @Override
        public boolean test(UIKeyframeSheet sheet)
        {
            /* Die Suche prueft Titel und id; Gruppenkoepfe bleiben stehen. */
            if (!this.suche.isEmpty() && !sheet.groupHeader)
            {
                // Without a title, the id stands in as the name.
                String name = sheet.title == null ? sheet.id : sheet.title.get();

                if (!name.toLowerCase().contains(this.suche) && !sheet.id.toLowerCase().contains(this.suche))
                {
                    return false;
                }
            }

            if (this.bone)
            {
                // A null path means the sheet is not a pose-bone channel.
                PerLimbService.PoseBonePath pfad = PerLimbService.parsePoseBonePath(sheet.id);

                if (pfad != null)
                {
                    /* Ein Knochen-Kanal: nur der gewaehlte Knochen. Ist keiner
                     * gewaehlt, gelten alle. */
                    Pair<String, Boolean> gewaehlt = this.editor.keyframeEditor == null ? null : this.editor.keyframeEditor.getBone();

                    // Only the bone name in the first value of getBone is compared; the Boolean is
                    // not consulted.
                    return gewaehlt == null || pfad.bone().equals(gewaehlt.a);
                }

                /* Kein Knochen-Kanal → bleibt sichtbar. */
            }

            return true;
        }
    }

    /**
     * Oeffnet die Animation: schaltet die Zeitleiste von Modus 2 auf 1 und zeigt
     * den Replay-Editor.
     */
    public static void animationOeffnen(UIFilmPanel panel)
    {
        if (panel == null)
        {
            return;
        }

        // Only a UIZeitleisteNano in mode 2 is switched; any other mode stays as it is.
        if (panel.zeitleisteNano instanceof UIZeitleisteNano z && z.modus == 2)
        {
            z.modus = 1;
            z.auffrischen();
        }

        // Mode 1 makes anwenden pick the replay editor.
        anwenden(panel, 1);
    }
}

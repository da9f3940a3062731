/*
 * Grey one-line label that appears only when several clips are chosen, and shows the count
 * together with whether multi-clip writes are delta or absolute.
 */
package braridor.bbs_mod.ui.film.mehrfach;

import java.util.List;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Hinweis-Zeile im Clip-Menü (Kamera- & Replay-Clips)
 */
public class UIMehrfachHinweis extends UILabel
{
    private static final IKey DELTA = L10n.lang("bbs.ui.camera.panels.multi.delta");
    private static final IKey ABSOLUT = L10n.lang("bbs.ui.camera.panels.multi.absolute");

    private final IUIClipsDelegate editor;

    public UIMehrfachHinweis(IUIClipsDelegate editor)
    {
        // Starts with an empty key; the text is set only by aktualisiere, which the owner must
        // call.
        super(IKey.EMPTY);

        this.editor = editor;
        this.color(0xffaaaaaa, true);
        this.h(12);
    }

    /**
     * Zeigt die Zeile, sobald mehr als ein Clip gewählt ist, plus
     * beschriftet sie passend zur aktuellen Einstellung
     */
    public void aktualisiere()
    {
        List<Clip> ziele = this.editor.getMehrfachZiele();
        // A null target list counts as zero, which hides the line; while it is hidden, the
        // previous label text stays in place.
        int anzahl = ziele == null ? 0 : ziele.size();

        this.setVisible(anzahl > 1);

        if (anzahl > 1)
        {
            this.label = (BBSSettings.editorMultiClipDelta.get() ? DELTA : ABSOLUT).format(anzahl);
        }
    }
}

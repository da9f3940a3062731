package com.norraria.blendertransform;

import com.norraria.bbstools.client.blender.MixinBruecke;

import java.util.List;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.film.replays.overlays.UIReplaysOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.utils.UILabel;

/**
 * Logik-Helfer fuer {@code UIOverlayPanelReplayCountMixin}.
 */
public final class UIOverlayPanelReplayCountLogik {

    private UIOverlayPanelReplayCountLogik() {}

    /**
     * Shows the number of real replays in the target's title label. Any exception is swallowed
     * and the label is left as it was.
     */
    public static void replayCount(Object zielObjekt, UIReplaysOverlayPanel rp) {
        try {
            int n = 0;
            List<Replay> list = rp.replays.panel.getData().replays.getList();
            if (list != null) {
                for (Replay r : list) {
                    // Null entries and groups are not counted. For example, three replays plus one
                    // group shows "Replay (3)".
                    if (r != null && !r.isGroup.get()) {
                        n++;
                    }
                }
            }

            // Zuletzt angezeigten Zaehler auf dem Zielobjekt mitfuehren, damit das
            // Label nur bei einer Aenderung neu gesetzt wird.
            Object bisher = MixinBruecke.feldLesen(zielObjekt, "bbstools$lastCount");
            // -1 stands for "nothing stored yet". A count can never be -1, so the first call
            // always sets the label.
            int letzte = (bisher instanceof Integer i) ? i : -1;
            Object titelFeld = MixinBruecke.feldLesen(zielObjekt, "title");
            if (n != letzte && titelFeld instanceof UILabel titel) {
                // The count is stored only when the label is actually written, so a missing title
                // label leaves the next call to try again.
                MixinBruecke.feldSchreiben(zielObjekt, "bbstools$lastCount", n);
                titel.label = IKey.constant("Replay (" + n + ")");
            }
        } catch (Throwable ignored) {}
    }
}

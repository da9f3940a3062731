/*
 * Adds an Optimize action with a wrench icon to a context menu; choosing it creates a new
 * UIOptimizeOverlayPanel each time and adds it as an overlay to the given UI context, with BREITE
 * and HOEHE_ANTEIL as its size arguments.
 */
package com.norraria.bbstools.client.ui.optimize;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.utils.context.ContextMenuManager;
import braridor.bbs_mod.ui.utils.icons.Icons;

/**
 * Haengt den Eintrag "Optimize" an ein Kontextmenue; er oeffnet das
 * {@link UIOptimizeOverlayPanel} als Overlay.
 */
public final class OptimizeMenuEintrag {

    private static final int BREITE = 320;
    private static final float HOEHE_ANTEIL = 0.85F;

    /**
     * Private so the class is used only through its static method.
     */
    private OptimizeMenuEintrag() {
    }

    public static void anhaengen(ContextMenuManager menu, UIContext kontext) {
        menu.action(Icons.WRENCH, IKey.constant("Optimize"),
                () -> UIOverlay.addOverlay(kontext, new UIOptimizeOverlayPanel(), BREITE, HOEHE_ANTEIL));
    }
}

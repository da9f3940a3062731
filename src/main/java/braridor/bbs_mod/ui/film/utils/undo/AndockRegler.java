package braridor.bbs_mod.ui.film.utils.undo;

import braridor.bbs_mod.ui.framework.UIContext;

/**
 * Steuert das Andocken beim Ziehen.
 */
public interface AndockRegler
{
    /** Zeichnet die Andock-Vorschau an der gegebenen Position. */
    boolean vorschauZeichnen(UIContext context, int posX, int posY);

    /** Ende des Ziehens an der gegebenen Position. */
    boolean zugEnde(int posX, int posY);
}

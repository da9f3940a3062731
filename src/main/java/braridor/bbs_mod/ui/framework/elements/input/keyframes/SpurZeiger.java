package braridor.bbs_mod.ui.framework.elements.input.keyframes;

import braridor.bbs_mod.ui.framework.UIContext;

/**
 * Ein Zeiger, der in einer Spur gezeichnet wird und auf Klick, Zug und Loslassen reagiert.
 */
public interface SpurZeiger
{
    /** Zeichnet den Zeiger in der Zeile an der gegebenen Stelle und Höhe. */
    void zeichneZeile(UIContext context, int x, int y, int hoehe);

    /** @return wahr, wenn der Klick übernommen wurde. */
    boolean klick(UIContext context);

    /**
     * Unlike klick, neither zug nor losgelassen reports whether the event was handled.
     */
    void zug(UIContext context);

    void losgelassen(UIContext context);
}

package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import braridor.bbs_mod.ui.framework.elements.utils.UIRenderable;

/**
 * Zeichnet selbst nichts, gibt beim Zeichnen aber die gesammelten Miniaturen ab.
 */
public class MiniaturGrenze extends UIRenderable
{
    /**
     * Its place in the tree decides when queued thumbnails are flushed. The menu size is used as
     * the full area.
     */
    public MiniaturGrenze()
    {
        super((kontext) -> Miniaturschlange.abgeben(kontext, kontext.menu.width, kontext.menu.height));
    }
}

/*
 * A context-menu heading that cannot be selected and has no icon and no action. It draws its label
 * in upper case and grey, with a thin separator line above it when trennerDavor is set.
 */
package braridor.bbs_mod.ui.utils.context;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.icons.Icons;

/**
 * Die nicht auswählbare <b>Gruppenüberschrift</b> des Kontextmenüs. Der Text wird in
 * Großbuchstaben gezeichnet, optional mit einem Trenner darüber.
 */
public class MenueGruppe extends ContextAction
{
    public MenueGruppe(IKey label)
    {
        super(Icons.NONE, label, null);
    }

    @Override
    public boolean waehlbar()
    {
        return false;
    }

    @Override
    public int getWidth(FontRenderer font)
    {
        // The width is the upper-cased label plus 26 pixels, measured on the same text that render
        // draws.
        return 26 + font.getWidth(this.label.get().toUpperCase());
    }

    @Override
    public void render(UIContext context, FontRenderer font, int x, int y, int w, int h, boolean hover, boolean selected)
    {
        if (this.trennerDavor)
        {
            context.batcher.box(x + 6, y, x + w - 6, y + 1, 0xff2b2b2b);
        }

        // The text starts 8 pixels from the left edge and sits 3 pixels above the bottom edge of
        // the row.
        context.batcher.text(this.label.get().toUpperCase(), x + 8, y + h - font.getHeight() - 3, 0xff616161, false);
    }
}

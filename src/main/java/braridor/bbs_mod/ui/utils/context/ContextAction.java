package braridor.bbs_mod.ui.utils.context;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.utils.icons.Icon;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

/**
 * One entry of a context menu: icon, label and what it runs, optionally with the key combo that
 * does the same and a separator line above it.
 */
public class ContextAction
{
    public final Icon icon;
    public final IKey label;
    public final Runnable runnable;
    /** Draws a separator line above this entry. */
    public boolean trennerDavor;
    /** The key combo shown on the right, or null. */
    public KeyCombo taste;

    public ContextAction(Icon icon, IKey label, Runnable runnable)
    {
        this.icon = icon;
        this.label = label;
        this.runnable = runnable;
    }

    /** Shows the combo as the entry's shortcut hint. */
    public ContextAction taste(KeyCombo taste)
    {
        this.taste = taste;

        return this;
    }

    /** Can the entry be picked? Headers cannot. */
    public boolean waehlbar()
    {
        return true;
    }

    /** Icon, text and, with a shortcut, the combo with a 10 pixel gap. */
    public int getWidth(FontRenderer font)
    {
        int w = 26 + font.getWidth(this.label.get());

        if (this.taste != null && !this.taste.getKeyCombo().isEmpty())
        {
            w += 10 + font.getWidth(this.taste.getKeyCombo());
        }

        return w;
    }

    public void render(UIContext context, FontRenderer font, int x, int y, int w, int h, boolean hover, boolean selected)
    {
        if (this.trennerDavor)
        {
            context.batcher.box(x + 6, y, x + w - 6, y + 1, 0xff2b2b2b);
        }

        if (hover || selected)
        {
            context.batcher.box(x + 2, y + 1, x + w - 2, y + h - 1, hover ? 0xff3d3d3d : 0xff2f2f2f);
        }

        int textY = y + (h - font.getHeight()) / 2;

        context.batcher.icon(this.icon, 0xffc6c6c6, x + 4, y + h / 2F, 0F, 0.5F);
        context.batcher.text(this.label.get(), x + 22, textY, hover ? 0xffffffff : 0xffe0e0e0);

        if (this.taste != null)
        {
            String combo = this.taste.getKeyCombo();

            context.batcher.text(combo, x + w - 6 - font.getWidth(combo), textY, 0xff8a8a8a);
        }
    }
}

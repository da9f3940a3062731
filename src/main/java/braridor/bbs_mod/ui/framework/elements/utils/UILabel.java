/*
 * Draws one line of a key's text at the area's left edge, vertically centred, then its children.
 * The batcher's font renderer cuts the text to the area's width, and the colour and shadow are set
 * with a chainable setter.
 */
package braridor.bbs_mod.ui.framework.elements.utils;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * One line of text, vertically centred in the area (cut with "..." when too wide).
 */
public class UILabel extends UIElement
{
    public IKey label;
    public int color = 0xffffffff;
    public boolean textShadow = true;

    public UILabel(IKey label)
    {
        this.label = label;
        // Starts 12 pixels tall, one text line with some room around it.
        this.h(12);
    }

    public UILabel color(int color, boolean textShadow)
    {
        this.color = color;
        this.textShadow = textShadow;

        return this;
    }

    @Override
    public void render(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        // A null key draws as empty text. When not even "..." fits the width, limitToWidth gives
        // "" and nothing shows.
        String text = font.limitToWidth(this.label == null ? "" : this.label.get(), this.area.w);

        // The top comes from my(glyph height): with h 12 and a glyph height of 8, the text sits 2
        // pixels below area.y.
        context.batcher.text(text, this.area.x, this.area.my(font.getHeight()), this.color, this.textShadow);

        super.render(context);
    }
}

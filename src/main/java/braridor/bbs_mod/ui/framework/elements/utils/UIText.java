/*
 * Wraps a key's text into lines no wider than the area and draws them 12 pixels apart. After each
 * resize it sets the flex height offset to the line count times 12, so the height catches up on
 * the next layout. Setting a null key stores the empty key.
 */
package braridor.bbs_mod.ui.framework.elements.utils;

import java.util.List;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * Word-wrapped text. After each resize its height follows the wrapped lines, so in a column it
 * takes as much room as the text needs (from the next layout on).
 */
public class UIText extends UIElement
{
    public static final int LINE_HEIGHT = 12;

    private IKey text;
    private int color = 0xffffffff;
    private boolean textShadow = true;

    public UIText()
    {
        this(IKey.EMPTY);
    }

    public UIText(IKey text)
    {
        this.text = text;
        // One line tall until the first resize measures the wrapped text.
        this.h(LINE_HEIGHT);
    }

    public UIText text(String text)
    {
        return this.text(IKey.raw(text));
    }

    public UIText text(IKey text)
    {
        this.text = text == null ? IKey.EMPTY : text;

        return this;
    }

    public UIText color(int color, boolean textShadow)
    {
        this.color = color;
        this.textShadow = textShadow;

        return this;
    }

    private List<String> lines(FontRenderer font)
    {
        // Clamping to 1 keeps the wrap width positive before the area has been laid out.
        return font.wrap(this.text.get(), Math.max(1, this.area.w));
    }

    @Override
    public void afterResizeApplied()
    {
        UIContext context = this.getContext();
        FontRenderer font = context == null ? null : context.batcher.getFont();

        // Without a context, a font or any width, the last height is kept.
        if (font != null && this.area.w > 0)
        {
            // For example, text that wraps into three lines gives an offset of 36.
            this.getFlex().h.offset = this.lines(font).size() * LINE_HEIGHT;
        }
    }

    @Override
    public void render(UIContext context)
    {
        FontRenderer font = context.batcher.getFont();
        int y = this.area.y + (LINE_HEIGHT - font.getHeight()) / 2;

        for (String line : this.lines(font))
        {
            context.batcher.text(line, this.area.x, y, this.color, this.textShadow);
            y += LINE_HEIGHT;
        }

        super.render(context);
    }
}

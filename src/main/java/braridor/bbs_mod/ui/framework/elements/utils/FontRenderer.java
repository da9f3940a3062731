package braridor.bbs_mod.ui.framework.elements.utils;

import java.util.List;

import braridor.bbs_mod.ui.framework.elements.utils.schrift.VektorSchrift;
import braridor.bbs_mod.ui.framework.elements.utils.schrift.VektorStil;

import net.minecraft.client.gui.Font;

/**
 * Measures text the way the batcher draws it: with the game's font, or with the vector font while
 * that is switched on.
 */
public class FontRenderer
{
    private static final String ELLIPSIS = "...";

    private final Font font;

    public FontRenderer(Font font)
    {
        this.font = font;
    }

    public Font getRenderer()
    {
        return this.font;
    }

    public int getWidth(String text)
    {
        if (VektorSchrift.zeichnet(text))
        {
            return VektorSchrift.holen().breite(text);
        }

        return this.font.width(text);
    }

    /** Height of a line of glyphs (the font's line height without its 1 pixel gap). */
    public int getHeight()
    {
        return this.font.lineHeight - 1;
    }

    /** The text, cut and ended with "..." when it is wider than width ("" when not even that fits). */
    public String limitToWidth(String text, int width)
    {
        if (this.getWidth(text) <= width)
        {
            return text;
        }

        String cut = text;

        while (!cut.isEmpty() && this.getWidth(cut + ELLIPSIS) > width)
        {
            cut = cut.substring(0, cut.length() - 1);
        }

        return cut.isEmpty() && this.getWidth(ELLIPSIS) > width ? "" : cut + ELLIPSIS;
    }

    /** Word-wraps the text into lines at most width wide; "\n" starts a new line. */
    public List<String> wrap(String text, int width)
    {
        if (VektorSchrift.zeichnet(text))
        {
            return VektorSchrift.holen().umbruch(text, width);
        }

        return VektorStil.umbruch(text, width, this.font::width);
    }

    /** Word-wraps the text with that font (see {@link #wrap(String, int)}). */
    public static List<String> wrap(Font font, String text, int width)
    {
        return new FontRenderer(font).wrap(text, width);
    }
}

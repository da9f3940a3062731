// Stand-in for the game's GUI font (host; not rebuilt): every visible character is 6 pixels wide.
package net.minecraft.client.gui;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.util.FormattedCharSequence;

public class Font
{
    /** Width of one character cell: a 5 pixel glyph plus 1 pixel of spacing. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    /** How text in the world is drawn; the stand-in only knows plain text. */
    public enum DisplayMode
    {
        NORMAL
    }

    /** Width in GUI pixels; a "§x" formatting code takes no room, e.g. "§aok" is 12 wide. */
    public int width(String text)
    {
        if (text == null)
        {
            return 0;
        }

        int chars = 0;

        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '\u00a7' && i + 1 < text.length())
            {
                i++;

                continue;
            }

            chars++;
        }

        return chars * CHAR_WIDTH;
    }

    /** Lays the text out at (x, y); the stand-in has no glyph images, so its prepared text visits no glyphs. */
    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, boolean includeEmpty, int backgroundColor)
    {
        return (visitor) -> {};
    }

    /** Text laid out for drawing. */
    public interface PreparedText
    {
        void visit(GlyphVisitor visitor);
    }

    /** Receives each glyph of prepared text. */
    public interface GlyphVisitor
    {
        void acceptRenderable(TextRenderable glyph);
    }
}

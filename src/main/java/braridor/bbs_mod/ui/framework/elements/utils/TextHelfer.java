package braridor.bbs_mod.ui.framework.elements.utils;

import java.util.List;

import braridor.bbs_mod.BBSSettings;

/**
 * Werkzeugkasten fuer einige kleine Text-Hilfen.
 */
public final class TextHelfer
{
    private TextHelfer()
    {}

    /**
     * Zeichnet umgebrochenen Text, ausgerichtet nach ax und ay.
     *
     * @return die Hoehe des Textblocks
     */
    public static int wallText(Batcher2D b, String text, int x, int y, int color, int width,
        int lineHeight, float ax, float ay, boolean shadow)
    {
        FontRenderer font = b.getFont();
        List<String> list = font.wrap(text, width);
        // Every line after the first adds lineHeight, and the last line adds the font height. For
        // example, 3 lines, lineHeight 10 and font height 9 give 29.
        int h = lineHeight * (list.size() - 1) + font.getHeight();

        // With ay 0, y is the top of the block. With 0.5, the block is centred on y. With 1, its
        // bottom sits at y. The result is truncated back to int.
        y -= h * ay;

        for (String string : list)
        {
            // ax places each line inside width: 0 is left, 0.5 is centred and 1 is right-aligned.
            b.text(string, (int) (x + (width - font.getWidth(string)) * ax), y, color, shadow);
            y += lineHeight;
        }

        return h;
    }

    /**
     * Zeichnet einen Hintergrund-Kasten und schreibt darauf den Text.
     *
     * @param x Text-Linkskante
     * @param y Text-Oberkante
     */
    public static void textCard(Batcher2D b, String text, float x, float y, int color, int background, float offset, boolean shadow)
    {
        int a = (background >> 24) & 0xff;

        // A background with zero alpha draws no box, but the text is still drawn.
        if (a != 0)
        {
            // Under the light theme, a pure black background becomes white and keeps its alpha.
            if (BBSSettings.isLightTheme() && (background & 0xffffff) == 0)
            {
                background = (background & 0xff000000) | 0xffffff;
            }

            FontRenderer font = b.getFont();
            // For example, text width 40 and offset 3 give a box width of 45 and a height of font
            // height plus 6.
            float w = font.getWidth(text) + offset * 2 - 1;
            float h = font.getHeight() + offset * 2;

            if (BBSSettings.vectorUi != null && BBSSettings.vectorUi.get())
            {
                b.rundeck(x - offset, y - offset, w, h, offset + 1, background);
            }
            else
            {
                b.box(x - offset, y - offset, x - offset + w, y - offset + h, background);
            }
        }

        b.text(text, x, y, color, shadow);
    }

    /**
     * Der Standard-Kasten: weisser Text auf halbtransparentem Schwarz, 3 Pixel
     * Rand.
     *
     * @param x Text-Linkskante
     * @param y Text-Oberkante
     */
    public static void textCard(Batcher2D b, String text, float x, float y)
    {
        textCard(b, text, x, y, 0xffffffff, 0x88000000, 3, true);
    }
}

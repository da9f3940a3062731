package braridor.bbs_mod.ui.framework.elements.utils.schrift;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * Stil der Vektorschrift: die §-Code-Palette (wie Minecraft), die
 * Dunkelstufe fuer Schatten und der Zeilenumbruch. Ohne OpenGL.
 */
public final class VektorStil
{
    /** Die sechzehn §-Farben, wie in Minecraft. */
    private static final int[] FARBEN = {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * Returned by farbe for codes that change nothing.
     */
    public static final int BEHALTEN = 0x80000000;

    private VektorStil()
    {
    }

    /**
     * Ein §-Code: 0-9/a-f setzen die Palettenfarbe (mit der Deckkraft der
     * Grundfarbe), r setzt zurueck auf die Grundfarbe.
     *
     * @return die neue Farbe, die Grundfarbe bei "r", oder {@link #BEHALTEN}
     *         bei unbekanntem Code
     */
    public static int farbe(char code, int basis, int aktuell)
    {
        int i = "0123456789abcdef".indexOf(Character.toLowerCase(code));

        if (i >= 0)
        {
            // The palette colour takes the base alpha: a base of 0x80FFFFFF with code 'c' gives
            // 0x80FF5555.
            return (basis & 0xFF000000) | FARBEN[i];
        }

        return code == 'r' || code == 'R' ? basis : BEHALTEN;
    }

    /**
     * Die Schattenfarbe: jeder Farbkanal auf ein Viertel, Deckkraft bleibt.
     */
    public static int dunkeln(int color)
    {
        // Each channel is shifted two bits, and the mask stops bits spilling in from the next
        // channel. For example, 0xAA5500 becomes 0x2A1500.
        return (color & 0xFF000000) | ((color >> 2) & 0x3F3F3F);
    }

    /**
     * Der Umbruch: Worte mit dem Messer gemessen, mitten im Wort geteilt, wenn
     * es nicht anders passt. Der §-Farbstil einer umgebrochenen Zeile wird in
     * die Folgezeile uebernommen.
     */
    public static List<String> umbruch(String text, int breite, ToIntFunction<String> messer)
    {
        List<String> zeilen = new ArrayList<>();

        // A limit of -1 keeps trailing empty pieces, so empty paragraphs and runs of spaces
        // survive as empty lines and words.
        for (String absatz : text.split("\n", -1))
        {
            String stil = "";
            StringBuilder zeile = new StringBuilder();

            for (String wort : absatz.split(" ", -1))
            {
                String probe = zeile.isEmpty() ? stil + wort : zeile + " " + wort;

                // A word always lands on an empty line, even when it is too wide; the loop below
                // then splits it.
                if (zeile.isEmpty() || messer.applyAsInt(probe) <= breite)
                {
                    zeile = new StringBuilder(probe);
                }
                else
                {
                    zeilen.add(zeile.toString());
                    // The style still active at the end of the finished line is prefixed to the
                    // next line.
                    stil = stilVon(zeile.toString(), stil);
                    zeile = new StringBuilder(stil + wort);
                }

                // This splits mid-word at the longest prefix that fits, but always keeps at least
                // one char beyond the style prefix. That way it makes progress even when a single
                // char is too wide.
                while (messer.applyAsInt(zeile.toString()) > breite && zeile.length() > stil.length() + 1)
                {
                    int schnitt = zeile.length() - 1;

                    while (schnitt > stil.length() + 1 && messer.applyAsInt(zeile.substring(0, schnitt)) > breite)
                    {
                        schnitt--;
                    }

                    zeilen.add(zeile.substring(0, schnitt));

                    stil = stilVon(zeile.substring(0, schnitt), stil);
                    zeile = new StringBuilder(stil + zeile.substring(schnitt));
                }
            }

            zeilen.add(zeile.toString());
        }

        return zeilen;
    }

    private static String stilVon(String zeile, String bisher)
    {
        String stil = bisher;

        // The scan stops before the last char so that i+1 stays valid. Later codes override
        // earlier ones, §r clears the style, and unknown codes leave it unchanged.
        for (int i = 0; i < zeile.length() - 1; i++)
        {
            if (zeile.charAt(i) == 0xA7)
            {
                char code = Character.toLowerCase(zeile.charAt(i + 1));

                if (code == 'r')
                {
                    stil = "";
                }
                else if ("0123456789abcdef".indexOf(code) >= 0)
                {
                    stil = "§" + code;
                }
            }
        }

        return stil;
    }
}

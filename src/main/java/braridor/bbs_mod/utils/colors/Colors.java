package braridor.bbs_mod.utils.colors;

/**
 * Helfer fuer Farben als ARGB-Zahlen ({@code 0xAARRGGBB}).
 */
public class Colors
{
    /** Geteilte Arbeitsfarbe fuer kurze Rechnungen im Render-Thread. */
    public static final Color COLOR = new Color();

    /**
     * Ersetzt Alpha; {@code alpha} 0..1.
     */
    public static int setA(int color, float alpha)
    {
        int a = Math.round(Math.max(0F, Math.min(1F, alpha)) * 255F);

        return (a << 24) | (color & 0xFFFFFF);
    }

    public static int opaque(int color)
    {
        return 0xFF000000 | color;
    }

    /**
     * Mischt kanalweise (auch Alpha): {@code x} 0 ergibt {@code a}, 1 ergibt {@code b}.
     */
    public static int lerp(int a, int b, float x)
    {
        int color = 0;

        for (int shift = 0; shift < 32; shift += 8)
        {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            int c = Math.round(ca + (cb - ca) * x);

            color |= (Math.max(0, Math.min(255, c)) << shift);
        }

        return color;
    }

    /**
     * Farbe aus Farbton, Saettigung und Helligkeit (je 0..1; der Farbton wiederholt sich nach 1).
     */
    public static Color HSVtoRGB(float h, float s, float v)
    {
        float hue = (h - (float) Math.floor(h)) * 6F;
        int sector = (int) hue % 6;
        float f = hue - (int) hue;
        float p = v * (1F - s);
        float q = v * (1F - s * f);
        float t = v * (1F - s * (1F - f));

        return switch (sector)
        {
            case 0 -> new Color(v, t, p, 1F);
            case 1 -> new Color(q, v, p, 1F);
            case 2 -> new Color(p, v, t, 1F);
            case 3 -> new Color(p, q, v, 1F);
            case 4 -> new Color(t, p, v, 1F);
            default -> new Color(v, p, q, 1F);
        };
    }
}

/*
 * Holds a color as four float channels meant to span 0..1 and converts to and from packed
 * 0xAARRGGBB integers. The setters and both mul methods change this instance and return it so
 * calls can chain; copy makes a separate instance. Channels are not clamped when stored, only when
 * packed back into an integer.
 */
package braridor.bbs_mod.utils.colors;

/**
 * Farbe mit Kanaelen 0..1. Als Zahl ARGB: {@code 0xAARRGGBB}.
 */
public class Color
{
    public float r;
    public float g;
    public float b;
    /**
     * Alpha starts at 1, so a color built with the empty constructor and only set(argb, false)
     * stays opaque.
     */
    public float a = 1F;

    public static Color white()
    {
        return new Color(1F, 1F, 1F, 1F);
    }

    /**
     * Farbe aus einer ARGB-Zahl, samt Alpha.
     */
    public static Color rgba(int argb)
    {
        return new Color().set(argb, true);
    }

    public Color()
    {}

    public Color(float r, float g, float b, float a)
    {
        this.set(r, g, b, a);
    }

    public Color set(float r, float g, float b, float a)
    {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;

        return this;
    }

    /**
     * Setzt die Farbe aus einer ARGB-Zahl, samt Alpha.
     */
    public Color set(int argb)
    {
        return this.set(argb, true);
    }

    /**
     * Setzt RGB aus der Zahl; mit {@code alpha} auch Alpha aus den oberen 8 Bit, sonst bleibt
     * Alpha wie es ist.
     */
    public Color set(int argb, boolean alpha)
    {
        // Each byte is shifted down, masked and divided by 255: 0x80FF0000 gives r 1, g 0, b 0
        // and, with alpha, a 128/255, about 0.502.
        this.r = ((argb >> 16) & 0xFF) / 255F;
        this.g = ((argb >> 8) & 0xFF) / 255F;
        this.b = (argb & 0xFF) / 255F;

        if (alpha)
        {
            this.a = ((argb >>> 24) & 0xFF) / 255F;
        }

        return this;
    }

    public Color copy()
    {
        return new Color(this.r, this.g, this.b, this.a);
    }

    /**
     * Multipliziert kanalweise mit einer ARGB-Zahl.
     */
    public Color mul(int argb)
    {
        this.r *= ((argb >> 16) & 0xFF) / 255F;
        this.g *= ((argb >> 8) & 0xFF) / 255F;
        this.b *= (argb & 0xFF) / 255F;
        // Unlike set(argb, false), this always applies the top byte, so a number with alpha 0
        // makes the color fully transparent.
        this.a *= ((argb >>> 24) & 0xFF) / 255F;

        return this;
    }

    public Color mul(Color color)
    {
        this.r *= color.r;
        this.g *= color.g;
        this.b *= color.b;
        this.a *= color.a;

        return this;
    }

    public int getRGBColor()
    {
        return (channel(this.r) << 16) | (channel(this.g) << 8) | channel(this.b);
    }

    public int getARGBColor()
    {
        return (channel(this.a) << 24) | this.getRGBColor();
    }

    /**
     * Clamps before scaling, so out-of-range channels pack as 0 or 255; 0.5 becomes round(127.5) =
     * 128.
     */
    private static int channel(float value)
    {
        return Math.round(Math.max(0F, Math.min(1F, value)) * 255F);
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the raw floats, so 1.0 and 1.2 differ here even though both pack to 255 and
        // share a hash code.
        return obj instanceof Color color && color.r == this.r && color.g == this.g && color.b == this.b && color.a == this.a;
    }

    @Override
    public int hashCode()
    {
        // Equal colors have equal floats and therefore the same packed value, which keeps this
        // consistent with equals.
        return this.getARGBColor();
    }

    @Override
    public String toString()
    {
        // Opaque red prints as #FFFF0000.
        return String.format("#%08X", this.getARGBColor());
    }
}

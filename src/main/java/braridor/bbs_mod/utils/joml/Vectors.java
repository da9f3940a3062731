package braridor.bbs_mod.utils.joml;

import org.joml.Vector2i;

/**
 * Vector helpers.
 */
public final class Vectors
{
    private Vectors()
    {}

    /** The largest size of that aspect ratio (width over height) that fits into w by h. */
    public static Vector2i resize(float aspect, int w, int h)
    {
        if (w / (float) h > aspect)
        {
            return new Vector2i(Math.round(h * aspect), h);
        }

        return new Vector2i(w, Math.round(w / aspect));
    }
}

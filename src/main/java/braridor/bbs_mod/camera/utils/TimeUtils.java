package braridor.bbs_mod.camera.utils;

/**
 * Umrechnung zwischen Ticks (20 je Sekunde) und Sekunden.
 */
public class TimeUtils
{
    public static float toSeconds(float ticks)
    {
        return ticks / 20F;
    }
}

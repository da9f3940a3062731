package braridor.bbs_mod.utils;

/**
 * An axis-aligned box: its lowest corner (x, y, z) and its size (w, h, d).
 */
public class AABB
{
    public double x;
    public double y;
    public double z;
    public double w;
    public double h;
    public double d;

    public AABB(double x, double y, double z, double w, double h, double d)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        this.h = h;
        this.d = d;
    }
}

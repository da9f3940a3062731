/*
 * A mutable 3-vector of doubles. Its arithmetic methods return new vectors and leave both operands
 * unchanged, while get and set address the components by index 0 to 2.
 */
package braridor.bbs_mod.cubic.ik.blender;

import java.util.Locale;

/**
 * 3-Vektor (double) des IK-Loesers.
 */
public final class IKVec3
{
    public double x;
    public double y;
    public double z;

    public IKVec3()
    {}

    public IKVec3(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public IKVec3(IKVec3 v)
    {
        this(v.x, v.y, v.z);
    }

    public IKVec3 plus(IKVec3 v)
    {
        return new IKVec3(this.x + v.x, this.y + v.y, this.z + v.z);
    }

    IKVec3 minus(IKVec3 v)
    {
        return new IKVec3(this.x - v.x, this.y - v.y, this.z - v.z);
    }

    IKVec3 mal(double s)
    {
        return new IKVec3(this.x * s, this.y * s, this.z * s);
    }

    double punkt(IKVec3 v)
    {
        return this.x * v.x + this.y * v.y + this.z * v.z;
    }

    IKVec3 kreuz(IKVec3 v)
    {
        return new IKVec3(this.y * v.z - this.z * v.y, this.z * v.x - this.x * v.z, this.x * v.y - this.y * v.x);
    }

    double laenge()
    {
        return Math.sqrt(this.punkt(this));
    }

    /** Einheitsvektor; ein Nullvektor bleibt null. */
    IKVec3 einheit()
    {
        double l = this.laenge();

        // Lengths up to 1e-12 are not divided by; (3, 0, 4) has length 5 and becomes (0.6, 0,
        // 0.8).
        return l > 1e-12 ? this.mal(1D / l) : new IKVec3();
    }

    double get(int i)
    {
        // Any index other than 0 or 1 reads z, just as set writes z for it.
        return i == 0 ? this.x : (i == 1 ? this.y : this.z);
    }

    void set(int i, double v)
    {
        if (i == 0)
        {
            this.x = v;
        }
        else if (i == 1)
        {
            this.y = v;
        }
        else
        {
            this.z = v;
        }
    }

    @Override
    public String toString()
    {
        // Locale.ROOT keeps a decimal point whatever the default locale is.
        return String.format(Locale.ROOT, "(%.6f, %.6f, %.6f)", this.x, this.y, this.z);
    }
}

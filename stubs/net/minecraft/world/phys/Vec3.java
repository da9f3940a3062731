// Stand-in for the game's double vector (host; not rebuilt).
package net.minecraft.world.phys;

import net.minecraft.core.Position;

public class Vec3 implements Position
{
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public double x()
    {
        return this.x;
    }

    @Override
    public double y()
    {
        return this.y;
    }

    @Override
    public double z()
    {
        return this.z;
    }

    public Vec3 add(double dx, double dy, double dz)
    {
        return new Vec3(this.x + dx, this.y + dy, this.z + dz);
    }

    public Vec3 add(Vec3 other)
    {
        return this.add(other.x, other.y, other.z);
    }

    public Vec3 subtract(Vec3 other)
    {
        return this.add(-other.x, -other.y, -other.z);
    }

    public Vec3 scale(double factor)
    {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    public double lengthSqr()
    {
        return this.x * this.x + this.y * this.y + this.z * this.z;
    }

    public double length()
    {
        return Math.sqrt(this.lengthSqr());
    }

    /** Unit vector in the same direction; a near-zero vector gives ZERO. */
    public Vec3 normalize()
    {
        double length = this.length();

        return length < 1.0E-5 ? ZERO : new Vec3(this.x / length, this.y / length, this.z / length);
    }

    /** Length on the x-z plane. */
    public double horizontalDistance()
    {
        return Math.sqrt(this.x * this.x + this.z * this.z);
    }

    /** The point {@code delta} of the way from this vector to {@code to}. */
    public Vec3 lerp(Vec3 to, double delta)
    {
        return new Vec3(this.x + (to.x - this.x) * delta, this.y + (to.y - this.y) * delta, this.z + (to.z - this.z) * delta);
    }

    public double distanceToSqr(Vec3 other)
    {
        double dx = other.x - this.x;
        double dy = other.y - this.y;
        double dz = other.z - this.z;

        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceTo(Vec3 other)
    {
        return Math.sqrt(this.distanceToSqr(other));
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Vec3 other && Double.compare(other.x, this.x) == 0 && Double.compare(other.y, this.y) == 0 && Double.compare(other.z, this.z) == 0;
    }

    @Override
    public int hashCode()
    {
        // This stub uses Objects.hash, so its hash codes differ from the game's Vec3, which
        // combines the component bit hashes starting from x rather than from 1; equal vectors
        // still hash alike within the stub.
        return java.util.Objects.hash(this.x, this.y, this.z);
    }

    @Override
    public String toString()
    {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}

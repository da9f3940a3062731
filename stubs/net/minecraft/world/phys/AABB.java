// Stand-in for the game's axis-aligned box (host; not rebuilt).
package net.minecraft.world.phys;

public class AABB
{
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** The corners may be given in any order. */
    public AABB(double x1, double y1, double z1, double x2, double y2, double z2)
    {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    /** True when the boxes overlap with positive volume; touching faces do not count. */
    public boolean intersects(AABB other)
    {
        return this.minX < other.maxX && this.maxX > other.minX
            && this.minY < other.maxY && this.maxY > other.minY
            && this.minZ < other.maxZ && this.maxZ > other.minZ;
    }

    @Override
    public String toString()
    {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}

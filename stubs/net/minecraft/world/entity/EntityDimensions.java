// Stand-in for the game's entity size (host; not rebuilt).
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed)
{
    /** A size that ignores the entity's scale; the eye sits at 85% of the height. */
    public static EntityDimensions fixed(float width, float height)
    {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    /** A size that follows the entity's scale; the eye sits at 85% of the height. */
    public static EntityDimensions scalable(float width, float height)
    {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public EntityDimensions withEyeHeight(float eyeHeight)
    {
        return new EntityDimensions(this.width, this.height, eyeHeight, this.fixed);
    }

    /** The box standing on (x, y, z): centred on x and z, from y up to y + height. */
    public AABB makeBoundingBox(double x, double y, double z)
    {
        double half = this.width / 2.0;

        return new AABB(x - half, y, z - half, x + half, y + this.height, z + half);
    }
}

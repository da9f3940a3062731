// Stand-in for the game's status effect (host; not rebuilt).
package net.minecraft.world.effect;

public class MobEffect
{
    private final int color;

    public MobEffect(int color)
    {
        this.color = color;
    }

    /** The effect's particle colour (RGB). */
    public int getColor()
    {
        return this.color;
    }
}

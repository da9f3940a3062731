// Stand-in for the game's path node types (host; not rebuilt).
package net.minecraft.world.level.pathfinder;

public enum PathType
{
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    WATER(8.0F),
    WATER_BORDER(8.0F);

    private final float malus;

    PathType(float malus)
    {
        this.malus = malus;
    }

    /** The default cost of a node of this type; negative means it can't be entered. */
    public float getMalus()
    {
        return this.malus;
    }
}

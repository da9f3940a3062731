// Stand-in for the game's world clock type (host; not rebuilt).
package net.minecraft.world.clock;

public final class WorldClock
{
    public static final WorldClock OVERWORLD = new WorldClock();
}

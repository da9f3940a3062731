// Stand-in for the game's environment attributes (host; not rebuilt): colours are packed ARGB, 0 where no biome or dimension sets one.
package net.minecraft.world.attribute;

public final class EnvironmentAttributes
{
    public static final EnvironmentAttribute<Integer> FOG_COLOR = new EnvironmentAttribute<>(0);
    public static final EnvironmentAttribute<Integer> SKY_COLOR = new EnvironmentAttribute<>(0);

    private EnvironmentAttributes()
    {}
}

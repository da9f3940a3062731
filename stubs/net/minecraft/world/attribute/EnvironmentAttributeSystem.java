// Stand-in for the game's environment attribute lookup of a level (host; not rebuilt): no biome or dimension sets a value, so each attribute reads its default.
package net.minecraft.world.attribute;

import net.minecraft.world.phys.Vec3;

public class EnvironmentAttributeSystem
{
    public <Value> Value getValue(EnvironmentAttribute<Value> attribute, Vec3 position)
    {
        return attribute.defaultValue();
    }
}

// Stand-in for the game's particle type constants (host; not rebuilt).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes
{
    public static final SimpleParticleType DUST_PLUME = register("dust_plume");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType SMOKE = register("smoke");
    /**
     * Option-less here; the game's entity_effect type takes a colour option.
     */
    public static final SimpleParticleType ENTITY_EFFECT = register("entity_effect");
    public static final ParticleType<BlockParticleOption> BLOCK = Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace("block"), new ParticleType<>() {});

    private ParticleTypes()
    {}

    private static SimpleParticleType register(String name)
    {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new SimpleParticleType());
    }
}

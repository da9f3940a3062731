// Stand-in for the game's particle options (host; not rebuilt).
package net.minecraft.core.particles;

public interface ParticleOptions
{
    ParticleType<?> getType();
}

// Stand-in for the game's particle type (host; not rebuilt).
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions>
{
}

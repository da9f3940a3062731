package braridor.bbs_mod.forms.forms.utils;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Was ein Vanilla-Partikel-Emitter ausstoesst: die Partikel-Art und ihre Argumente (z. B. die
 * Block-Id bei Block-Partikeln).
 */
public class ParticleSettings
{
    public Identifier particle = Identifier.withDefaultNamespace("flame");
    public String arguments = "";

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ParticleSettings settings && Objects.equals(this.particle, settings.particle) && Objects.equals(this.arguments, settings.arguments);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(this.particle, this.arguments);
    }
}

package braridor.bbs_mod.forms.forms.utils;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

import net.minecraft.resources.Identifier;

/**
 * Die Partikeleinstellungen einer Form. Gespeichert als Map mit {@code particle} und
 * {@code arguments}.
 */
public class ValueParticleSettings extends BaseValueBasic<ParticleSettings>
{
    public ValueParticleSettings(String id, ParticleSettings value)
    {
        super(id, value);
    }

    /**
     * Der Wert, den die Form selbst traegt (Replay-Keyframes wirken auf die Formen der
     * Darsteller, nicht auf diese).
     */
    public ParticleSettings getOriginalValue()
    {
        return this.value;
    }

    @Override
    public BaseType toData()
    {
        MapType data = new MapType();

        if (this.value != null)
        {
            data.putString("particle", this.value.particle == null ? "" : this.value.particle.toString());
            data.putString("arguments", this.value.arguments == null ? "" : this.value.arguments);
        }

        return data;
    }

    @Override
    public void fromData(BaseType data)
    {
        if (!BaseType.isMap(data))
        {
            return;
        }

        MapType map = data.asMap();
        ParticleSettings settings = new ParticleSettings();

        String particle = map.getString("particle");

        settings.particle = particle.isEmpty() ? null : Identifier.tryParse(particle);
        settings.arguments = map.getString("arguments");
        this.value = settings;
    }
}

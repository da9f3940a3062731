package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.forms.forms.utils.ParticleSettings;
import braridor.bbs_mod.forms.forms.utils.ValueFormBoolean;
import braridor.bbs_mod.forms.forms.utils.ValueParticleSettings;

/**
 * Form, die Vanilla-Partikel ausstoesst; solange {@link #paused} an ist, stoesst sie nichts aus.
 */
public class VanillaParticleForm extends Form
{
    public final ValueParticleSettings settings = new ValueParticleSettings("settings", new ParticleSettings());
    public final ValueFormBoolean paused = new ValueFormBoolean("paused", false);

    public VanillaParticleForm()
    {
        this.add(this.settings);
        this.add(this.paused);
    }
}

package braridor.bbs_mod.actions.types;

import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.utils.clips.Clip;

public class AttackActionClip extends ActionClip
{
    public final ValueFloat damage = new ValueFloat("damage", 0F);

    public AttackActionClip()
    {
        this.add(this.damage);
    }

    @Override
    protected Clip create()
    {
        return new AttackActionClip();
    }
}

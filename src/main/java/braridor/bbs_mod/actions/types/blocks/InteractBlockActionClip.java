package braridor.bbs_mod.actions.types.blocks;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.mc.ValueBlockHitResult;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.utils.clips.Clip;

public class InteractBlockActionClip extends ActionClip
{
    public final ValueBlockHitResult hit = new ValueBlockHitResult("hit");
    /** true: Haupthand, false: Zweithand. */
    public final ValueBoolean hand = new ValueBoolean("hand", true);

    public InteractBlockActionClip()
    {
        this.add(this.hit);
        this.add(this.hand);
    }

    @Override
    protected Clip create()
    {
        return new InteractBlockActionClip();
    }
}

package braridor.bbs_mod.actions.types.item;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.mc.ValueItemStack;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.utils.clips.Clip;

public class UseItemActionClip extends ActionClip
{
    public final ValueItemStack itemStack = new ValueItemStack("item_stack");
    /** true: Haupthand, false: Zweithand. */
    public final ValueBoolean hand = new ValueBoolean("hand", true);

    public UseItemActionClip()
    {
        this.add(this.itemStack);
        this.add(this.hand);
    }

    @Override
    protected Clip create()
    {
        return new UseItemActionClip();
    }
}

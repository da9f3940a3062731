package braridor.bbs_mod.actions.types.blocks;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.mc.ValueBlockState;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;

public class PlaceBlockActionClip extends ActionClip
{
    public final ValueInt x = new ValueInt("x", 0);
    public final ValueInt y = new ValueInt("y", 0);
    public final ValueInt z = new ValueInt("z", 0);
    public final ValueBlockState state = new ValueBlockState("state");

    public PlaceBlockActionClip()
    {
        this.add(this.x);
        this.add(this.y);
        this.add(this.z);
        this.add(this.state);
    }

    @Override
    protected Clip create()
    {
        return new PlaceBlockActionClip();
    }
}

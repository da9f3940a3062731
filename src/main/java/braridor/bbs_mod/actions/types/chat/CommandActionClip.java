package braridor.bbs_mod.actions.types.chat;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.utils.clips.Clip;

public class CommandActionClip extends ActionClip
{
    public final ValueString command = new ValueString("command", "");

    public CommandActionClip()
    {
        this.add(this.command);
    }

    @Override
    protected Clip create()
    {
        return new CommandActionClip();
    }
}

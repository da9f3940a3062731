package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.settings.values.core.ValueString;

/**
 * A form that looks like one of the game's mobs (or the player), named by its entity type id.
 */
public class MobForm extends Form
{
    public final ValueString mobID = new ValueString("mob_id", "");

    public MobForm()
    {
        super();

        this.add(this.mobID);
    }

    public boolean isPlayer()
    {
        return "minecraft:player".equals(this.mobID.get());
    }
}

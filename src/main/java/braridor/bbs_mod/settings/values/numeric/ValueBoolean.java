package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.settings.values.base.BaseValueBasic;

public class ValueBoolean extends BaseValueBasic<Boolean>
{
    public ValueBoolean(String id)
    {
        this(id, false);
    }

    public ValueBoolean(String id, boolean value)
    {
        super(id, value);
    }
}

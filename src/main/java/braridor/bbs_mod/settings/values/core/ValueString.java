package braridor.bbs_mod.settings.values.core;

import braridor.bbs_mod.settings.values.base.BaseValueBasic;

public class ValueString extends BaseValueBasic<String>
{
    public ValueString(String id, String value)
    {
        super(id, value);
    }
}

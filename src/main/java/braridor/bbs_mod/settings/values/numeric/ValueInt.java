package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.settings.values.base.BaseValueNumber;

public class ValueInt extends BaseValueNumber<Integer>
{
    public ValueInt(String id, int value)
    {
        this(id, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public ValueInt(String id, int value, int min, int max)
    {
        super(id, value, min, max);
    }
}

package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.settings.values.base.BaseValueNumber;

public class ValueDouble extends BaseValueNumber<Double>
{
    public ValueDouble(String id, double value)
    {
        this(id, value, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
    }

    public ValueDouble(String id, double value, double min, double max)
    {
        super(id, value, min, max);
    }
}

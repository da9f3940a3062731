/*
 * Holds a float setting written as float data, with infinite bounds from the short constructor.
 */
package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.FloatType;
import braridor.bbs_mod.data.types.NumericType;
import braridor.bbs_mod.settings.values.base.BaseValueNumber;

public class ValueFloat extends BaseValueNumber<Float>
{
    public ValueFloat(String id, float value)
    {
        this(id, value, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
    }

    public ValueFloat(String id, float value, float min, float max)
    {
        super(id, value, min, max);
    }

    @Override
    public BaseType toData()
    {
        return new FloatType(this.value);
    }

    /**
     * Turns any stored numeric type into a Float, so a double entry is narrowed to float
     * precision.
     */
    @Override
    protected Float fromNumber(NumericType number)
    {
        return number.floatValue();
    }
}

/*
 * Holds a double setting written as double data; the short constructor passes negative and
 * positive infinity as bounds, so no range is given.
 */
package braridor.bbs_mod.settings.values.numeric;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.DoubleType;
import braridor.bbs_mod.data.types.NumericType;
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

    @Override
    public BaseType toData()
    {
        return new DoubleType(this.value);
    }

    /**
     * Turns any stored numeric type into a Double, so an int entry such as 3 reads as 3.0.
     */
    @Override
    protected Double fromNumber(NumericType number)
    {
        return number.doubleValue();
    }
}

/*
 * Double-precision number with type id 6. It is what the JSON parser produces for every non-whole
 * number.
 */
package braridor.bbs_mod.data.types;

public class DoubleType extends NumericType
{
    public final double value;

    public DoubleType(double value)
    {
        this.value = value;
    }

    @Override
    public Number getNumber()
    {
        return this.value;
    }

    @Override
    public byte getTypeId()
    {
        return TYPE_DOUBLE;
    }

    @Override
    public DoubleType copy()
    {
        return new DoubleType(this.value);
    }
}

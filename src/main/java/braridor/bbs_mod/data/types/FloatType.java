/*
 * Single-precision number with type id 5. Written to JSON, it reads back as a DoubleType.
 */
package braridor.bbs_mod.data.types;

public class FloatType extends NumericType
{
    public final float value;

    public FloatType(float value)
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
        return TYPE_FLOAT;
    }

    @Override
    public FloatType copy()
    {
        return new FloatType(this.value);
    }
}

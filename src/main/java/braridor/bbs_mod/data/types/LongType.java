/*
 * Long-wide number with type id 4. The JSON parser produces it only for whole numbers outside int
 * range.
 */
package braridor.bbs_mod.data.types;

public class LongType extends NumericType
{
    public final long value;

    public LongType(long value)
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
        return TYPE_LONG;
    }

    @Override
    public LongType copy()
    {
        return new LongType(this.value);
    }
}

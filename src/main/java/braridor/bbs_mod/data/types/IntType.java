/*
 * Int-wide number with type id 3, produced by the JSON parser for whole numbers in int range.
 */
package braridor.bbs_mod.data.types;

public class IntType extends NumericType
{
    public final int value;

    public IntType(int value)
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
        return TYPE_INT;
    }

    @Override
    public IntType copy()
    {
        return new IntType(this.value);
    }
}

/*
 * Byte-wide number with type id 1. The values 0 and 1 also serve as booleans in JSON output and in
 * MapType.putBool.
 */
package braridor.bbs_mod.data.types;

public class ByteType extends NumericType
{
    public final byte value;

    public ByteType(byte value)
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
        return TYPE_BYTE;
    }

    @Override
    public ByteType copy()
    {
        return new ByteType(this.value);
    }
}

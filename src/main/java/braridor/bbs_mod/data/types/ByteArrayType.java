/*
 * Holds a byte array with type id 9, compared and hashed by content.
 */
package braridor.bbs_mod.data.types;

import java.util.Arrays;

/**
 * Rohe Bytes (Typ-Id 9).
 */
public class ByteArrayType extends BaseType
{
    public final byte[] value;

    public ByteArrayType(byte[] value)
    {
        // A null array becomes an empty one. Any other array is kept without a copy, so later
        // changes by the caller show through.
        this.value = value == null ? new byte[0] : value;
    }

    @Override
    public byte getTypeId()
    {
        return TYPE_BYTE_ARRAY;
    }

    @Override
    public ByteArrayType copy()
    {
        // Clones the array so the copy shares no bytes with this value.
        return new ByteArrayType(this.value.clone());
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ByteArrayType other && Arrays.equals(other.value, this.value);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(this.value);
    }
}

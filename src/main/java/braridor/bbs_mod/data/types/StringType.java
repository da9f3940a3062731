/*
 * Text value with type id 7 that is never null.
 */
package braridor.bbs_mod.data.types;

public class StringType extends BaseType
{
    public final String value;

    public StringType(String value)
    {
        // Null becomes "", so equals and hashCode can use value without a null check.
        this.value = value == null ? "" : value;
    }

    @Override
    public byte getTypeId()
    {
        return TYPE_STRING;
    }

    @Override
    public StringType copy()
    {
        return new StringType(this.value);
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof StringType other && other.value.equals(this.value);
    }

    @Override
    public int hashCode()
    {
        return this.value.hashCode();
    }
}

/*
 * Base of all number types, which supply their value boxed through getNumber. The conversions
 * follow Number's narrowing rules, and boolValue treats any nonzero value as true. Equality needs
 * the same type id, so IntType 1, LongType 1 and ByteType 1 are all different.
 */
package braridor.bbs_mod.data.types;

/**
 * Zahl beliebiger Breite; jede Zahl laesst sich als jede andere lesen.
 */
public abstract class NumericType extends BaseType
{
    public abstract Number getNumber();

    public boolean boolValue()
    {
        // NaN compares unequal to 0, so a NaN value reads as true.
        return this.doubleValue() != 0D;
    }

    public byte byteValue()
    {
        return this.getNumber().byteValue();
    }

    public int intValue()
    {
        return this.getNumber().intValue();
    }

    public long longValue()
    {
        return this.getNumber().longValue();
    }

    public float floatValue()
    {
        return this.getNumber().floatValue();
    }

    public double doubleValue()
    {
        return this.getNumber().doubleValue();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the boxed values with Number.equals. For doubles this makes NaN equal to NaN,
        // and 0.0 unequal to -0.0.
        return obj instanceof NumericType other && other.getTypeId() == this.getTypeId() && other.getNumber().equals(this.getNumber());
    }

    @Override
    public int hashCode()
    {
        // Mixes in the type id so that equal numbers of different types usually hash apart.
        return this.getTypeId() * 31 + this.getNumber().hashCode();
    }
}

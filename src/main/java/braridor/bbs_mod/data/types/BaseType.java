/*
 * Root of the data tree. Each subclass gives its type id and a deep copy. The static checks accept
 * null, while the as* methods cast without a check and throw ClassCastException on the wrong type.
 * toString writes compact JSON through DataToString.
 */
package braridor.bbs_mod.data.types;

/**
 * Ein Datenelement (Zahl, Text, Liste, Map ...), das als JSON-Text oder binaer gespeichert wird.
 */
public abstract class BaseType
{
    public static final byte TYPE_BYTE = 1;
    public static final byte TYPE_INT = 3;
    public static final byte TYPE_LONG = 4;
    public static final byte TYPE_FLOAT = 5;
    public static final byte TYPE_DOUBLE = 6;
    public static final byte TYPE_STRING = 7;
    public static final byte TYPE_LIST = 8;
    public static final byte TYPE_BYTE_ARRAY = 9;
    public static final byte TYPE_MAP = 10;

    /**
     * Returns false for null instead of throwing.
     */
    public static boolean is(BaseType type, byte id)
    {
        return type != null && type.getTypeId() == id;
    }

    public static boolean isMap(BaseType type)
    {
        return type instanceof MapType;
    }

    public static boolean isList(BaseType type)
    {
        return type instanceof ListType;
    }

    public static boolean isNumeric(BaseType type)
    {
        return type instanceof NumericType;
    }

    public static boolean isString(BaseType type)
    {
        return type instanceof StringType;
    }

    /**
     * Gleicher Typ und gleicher Inhalt; zwei {@code null} sind gleich.
     */
    public static boolean equals(BaseType a, BaseType b)
    {
        // Relies on the subclasses' equals, which all use instanceof and so return false when b is
        // null.
        return a == null ? b == null : a.equals(b);
    }

    public abstract byte getTypeId();

    public abstract BaseType copy();

    public boolean isMap()
    {
        return this instanceof MapType;
    }

    public boolean isList()
    {
        return this instanceof ListType;
    }

    public boolean isNumeric()
    {
        return this instanceof NumericType;
    }

    public boolean isString()
    {
        return this instanceof StringType;
    }

    /**
     * Throws ClassCastException when this is not a MapType; check first with isMap.
     */
    public MapType asMap()
    {
        return (MapType) this;
    }

    public ListType asList()
    {
        return (ListType) this;
    }

    public NumericType asNumeric()
    {
        return (NumericType) this;
    }

    /**
     * Returns the plain String value, not the StringType.
     */
    public String asString()
    {
        return ((StringType) this).value;
    }

    @Override
    public String toString()
    {
        return braridor.bbs_mod.data.DataToString.toString(this);
    }
}

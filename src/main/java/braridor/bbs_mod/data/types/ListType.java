/*
 * Ordered elements backed by an ArrayList, where null entries are allowed, for example from JSON
 * null. get returns null for an index out of range instead of throwing. The typed getters use
 * pattern matching, so a missing, null or wrongly typed element gives the default.
 */
package braridor.bbs_mod.data.types;

import java.util.ArrayList;
import java.util.List;

/**
 * Elemente nach Index. Ein Index ausserhalb der Liste oder ein falsch getyptes Element liest sich
 * als Vorgabe ({@code ""}, 0, {@code false}) bzw. {@code null} bei Maps und Listen.
 */
public class ListType extends BaseType
{
    private final List<BaseType> elements = new ArrayList<>();

    @Override
    public byte getTypeId()
    {
        return TYPE_LIST;
    }

    @Override
    public ListType copy()
    {
        ListType list = new ListType();

        for (BaseType element : this.elements)
        {
            // Deep copy: each element is copied on its own, and null entries stay null.
            list.elements.add(element == null ? null : element.copy());
        }

        return list;
    }

    public void add(BaseType element)
    {
        this.elements.add(element);
    }

    public BaseType get(int index)
    {
        // For example, get(-1) and get(size()) both return null.
        return index >= 0 && index < this.elements.size() ? this.elements.get(index) : null;
    }

    public int size()
    {
        return this.elements.size();
    }

    public boolean isEmpty()
    {
        return this.elements.isEmpty();
    }

    public boolean getBool(int index)
    {
        // Any nonzero number counts as true, for example DoubleType 0.5 gives true.
        return this.get(index) instanceof NumericType n && n.boolValue();
    }

    public int getInt(int index)
    {
        // Narrows like Number.intValue, for example DoubleType 2.9 gives 2.
        return this.get(index) instanceof NumericType n ? n.intValue() : 0;
    }

    public float getFloat(int index)
    {
        return this.get(index) instanceof NumericType n ? n.floatValue() : 0F;
    }

    public double getDouble(int index)
    {
        return this.get(index) instanceof NumericType n ? n.doubleValue() : 0D;
    }

    public String getString(int index)
    {
        return this.get(index) instanceof StringType s ? s.value : "";
    }

    public MapType getMap(int index)
    {
        return this.get(index) instanceof MapType m ? m : null;
    }

    public ListType getList(int index)
    {
        return this.get(index) instanceof ListType l ? l : null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares element by element in order, using List.equals, which also handles null
        // entries.
        return obj instanceof ListType other && other.elements.equals(this.elements);
    }

    @Override
    public int hashCode()
    {
        return this.elements.hashCode();
    }
}

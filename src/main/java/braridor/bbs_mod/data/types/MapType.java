/*
 * String-keyed entries backed by a LinkedHashMap, so keys() and JSON output follow insertion
 * order. The put* helpers wrap values in the matching type, and the get* helpers return a default
 * on a missing, null or wrongly typed value. A key may map to null, and only has tells that case
 * apart from a missing key.
 */
package braridor.bbs_mod.data.types;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Benannte Elemente in Einfuegereihenfolge. Fehlende oder falsch getypte Eintraege lesen sich als
 * Vorgabe ({@code ""}, 0, {@code false}) bzw. {@code null} bei Maps, Listen und Byte-Arrays.
 */
public class MapType extends BaseType
{
    private final Map<String, BaseType> elements = new LinkedHashMap<>();

    @Override
    public byte getTypeId()
    {
        return TYPE_MAP;
    }

    @Override
    public MapType copy()
    {
        MapType map = new MapType();

        for (Map.Entry<String, BaseType> entry : this.elements.entrySet())
        {
            // Deep copy that keeps the keys in the same order and null values as null.
            map.elements.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().copy());
        }

        return map;
    }

    public void put(String key, BaseType element)
    {
        // Replacing an existing key keeps its position in the order.
        this.elements.put(key, element);
    }

    public BaseType get(String key)
    {
        return this.elements.get(key);
    }

    public boolean has(String key)
    {
        return this.elements.containsKey(key);
    }

    public BaseType remove(String key)
    {
        return this.elements.remove(key);
    }

    public Set<String> keys()
    {
        // A live view of the map's keys: removing through it removes the entry.
        return this.elements.keySet();
    }

    public int size()
    {
        return this.elements.size();
    }

    public boolean isEmpty()
    {
        return this.elements.isEmpty();
    }

    public void putBool(String key, boolean value)
    {
        // Stored as ByteType 1 or 0, which DataToString writes as true or false.
        this.put(key, new ByteType((byte) (value ? 1 : 0)));
    }

    public void putInt(String key, int value)
    {
        this.put(key, new IntType(value));
    }

    public void putFloat(String key, float value)
    {
        this.put(key, new FloatType(value));
    }

    public void putString(String key, String value)
    {
        // StringType turns a null value into "".
        this.put(key, new StringType(value));
    }

    public void putByteArray(String key, byte[] value)
    {
        // The array is stored without a copy.
        this.put(key, new ByteArrayType(value));
    }

    public boolean getBool(String key)
    {
        return this.getBool(key, false);
    }

    public boolean getBool(String key, boolean defaultValue)
    {
        // Accepts any numeric type, for example IntType 3 reads as true. A StringType "true" gives
        // the default.
        return this.get(key) instanceof NumericType n ? n.boolValue() : defaultValue;
    }

    public int getInt(String key)
    {
        return this.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue)
    {
        // Narrows like Number.intValue, so a LongType outside int range wraps, for example
        // 4294967297 gives 1.
        return this.get(key) instanceof NumericType n ? n.intValue() : defaultValue;
    }

    public float getFloat(String key)
    {
        return this.getFloat(key, 0F);
    }

    public float getFloat(String key, float defaultValue)
    {
        return this.get(key) instanceof NumericType n ? n.floatValue() : defaultValue;
    }

    public String getString(String key)
    {
        return this.getString(key, "");
    }

    public String getString(String key, String defaultValue)
    {
        // An existing key whose value is null or not a StringType also gives the default.
        return this.get(key) instanceof StringType s ? s.value : defaultValue;
    }

    public byte[] getByteArray(String key)
    {
        // Returns the stored array itself, so writing to it changes the map's content.
        return this.get(key) instanceof ByteArrayType b ? b.value : null;
    }

    public MapType getMap(String key)
    {
        return this.get(key) instanceof MapType m ? m : null;
    }

    public ListType getList(String key)
    {
        return this.get(key) instanceof ListType l ? l : null;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Uses Map.equals, which ignores order: two maps with the same entries in a different
        // order are equal.
        return obj instanceof MapType other && other.elements.equals(this.elements);
    }

    @Override
    public int hashCode()
    {
        return this.elements.hashCode();
    }
}

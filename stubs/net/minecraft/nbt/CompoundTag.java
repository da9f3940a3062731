// Stand-in for the game's compound tag (host; not rebuilt).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class CompoundTag implements Tag
{
    /** Stores a compound as itself (copied) and reads back only compounds. */
    public static final Codec<CompoundTag> CODEC = Codec.of(
        CompoundTag::copy,
        (stored) -> stored instanceof CompoundTag tag ? Optional.of(tag.copy()) : Optional.empty());

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(String key, Tag tag)
    {
        return this.tags.put(key, tag);
    }

    public Tag get(String key)
    {
        return this.tags.get(key);
    }

    public boolean contains(String key)
    {
        return this.tags.containsKey(key);
    }

    public Tag remove(String key)
    {
        return this.tags.remove(key);
    }

    public Set<String> keySet()
    {
        return this.tags.keySet();
    }

    public int size()
    {
        return this.tags.size();
    }

    public boolean isEmpty()
    {
        return this.tags.isEmpty();
    }

    public void putString(String key, String value)
    {
        this.put(key, StringTag.valueOf(value));
    }

    public void putInt(String key, int value)
    {
        this.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value)
    {
        this.put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value)
    {
        this.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value)
    {
        this.put(key, DoubleTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value)
    {
        this.put(key, ByteTag.valueOf((byte) (value ? 1 : 0)));
    }

    public Optional<String> getString(String key)
    {
        return this.get(key) instanceof StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(String key)
    {
        return this.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public String getStringOr(String key, String fallback)
    {
        return this.getString(key).orElse(fallback);
    }

    /**
     * Needs an IntTag exactly; the game's numeric getters convert any numeric tag, so a stored
     * byte or long gives a value, not the fallback.
     */
    public int getIntOr(String key, int fallback)
    {
        return this.get(key) instanceof IntTag tag ? tag.value() : fallback;
    }

    public long getLongOr(String key, long fallback)
    {
        return this.get(key) instanceof LongTag tag ? tag.value() : fallback;
    }

    public float getFloatOr(String key, float fallback)
    {
        return this.get(key) instanceof FloatTag tag ? tag.value() : fallback;
    }

    public double getDoubleOr(String key, double fallback)
    {
        return this.get(key) instanceof DoubleTag tag ? tag.value() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback)
    {
        return this.get(key) instanceof ByteTag tag ? tag.value() != 0 : fallback;
    }

    @Override
    public CompoundTag copy()
    {
        CompoundTag copy = new CompoundTag();

        for (Map.Entry<String, Tag> entry : this.tags.entrySet())
        {
            copy.put(entry.getKey(), entry.getValue().copy());
        }

        return copy;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CompoundTag other && this.tags.equals(other.tags);
    }

    @Override
    public int hashCode()
    {
        return this.tags.hashCode();
    }

    @Override
    public String toString()
    {
        return this.tags.toString();
    }
}

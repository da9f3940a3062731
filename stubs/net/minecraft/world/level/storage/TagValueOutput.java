// Stand-in for the game's save-data writer into a compound tag (host; not rebuilt).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * Writes values into a fresh compound tag that buildResult returns. createWithContext ignores its
 * lookup, unlike the game's, which encodes through registry-aware ops built from it, so both
 * factories act alike here.
 */
public class TagValueOutput implements ValueOutput
{
    private final ProblemReporter problems;
    private final CompoundTag output;

    private TagValueOutput(ProblemReporter problems, CompoundTag output)
    {
        this.problems = problems;
        this.output = output;
    }

    public static TagValueOutput createWithContext(ProblemReporter problems, HolderLookup.Provider lookup)
    {
        return new TagValueOutput(problems, new CompoundTag());
    }

    public static TagValueOutput createWithoutContext(ProblemReporter problems)
    {
        return new TagValueOutput(problems, new CompoundTag());
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value)
    {
        Object stored = codec.encode(value);

        if (stored instanceof Tag tag)
        {
            this.output.put(key, tag);
        }
        else
        {
            this.problems.report("Failed to encode value under " + key + ": " + value);
        }
    }

    @Override
    public void putString(String key, String value)
    {
        this.output.putString(key, value);
    }

    @Override
    public void putInt(String key, int value)
    {
        this.output.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value)
    {
        this.output.putLong(key, value);
    }

    @Override
    public void putFloat(String key, float value)
    {
        this.output.putFloat(key, value);
    }

    @Override
    public void putDouble(String key, double value)
    {
        this.output.putDouble(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value)
    {
        this.output.putBoolean(key, value);
    }

    @Override
    public ValueOutput child(String key)
    {
        CompoundTag child = new CompoundTag();

        this.output.put(key, child);

        return new TagValueOutput(this.problems, child);
    }

    public CompoundTag buildResult()
    {
        return this.output;
    }
}

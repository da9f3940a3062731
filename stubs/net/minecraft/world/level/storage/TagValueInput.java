// Stand-in for the game's save-data reader over a compound tag (host; not rebuilt).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * Reads values straight from the compound tag. The lookup passed to create is ignored here,
 * whereas the game's reader decodes through registry-aware ops built from it.
 */
public class TagValueInput implements ValueInput
{
    private final ProblemReporter problems;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problems, CompoundTag input)
    {
        this.problems = problems;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter problems, HolderLookup.Provider lookup, CompoundTag input)
    {
        return new TagValueInput(problems, input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec)
    {
        Tag tag = this.input.get(key);

        if (tag == null)
        {
            return Optional.empty();
        }

        Optional<T> value = codec.decode(tag);

        if (value.isEmpty())
        {
            this.problems.report("Failed to decode value under " + key + ": " + tag);
        }

        return value;
    }

    @Override
    public String getStringOr(String key, String fallback)
    {
        return this.input.getStringOr(key, fallback);
    }

    @Override
    public int getIntOr(String key, int fallback)
    {
        return this.input.getIntOr(key, fallback);
    }

    @Override
    public long getLongOr(String key, long fallback)
    {
        return this.input.getLongOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback)
    {
        return this.input.getFloatOr(key, fallback);
    }

    @Override
    public double getDoubleOr(String key, double fallback)
    {
        return this.input.getDoubleOr(key, fallback);
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback)
    {
        return this.input.getBooleanOr(key, fallback);
    }

    @Override
    public Optional<ValueInput> child(String key)
    {
        return this.input.getCompound(key).map((child) -> new TagValueInput(this.problems, child));
    }
}

// Stand-in for the game's save-data writer (host; not rebuilt).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput
{
    <T> void store(String key, Codec<T> codec, T value);

    void putString(String key, String value);

    void putInt(String key, int value);

    void putLong(String key, long value);

    void putFloat(String key, float value);

    void putDouble(String key, double value);

    void putBoolean(String key, boolean value);

    /** A writer for a nested compound under the key. */
    ValueOutput child(String key);
}

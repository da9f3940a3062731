// Stand-in for the game's save-data reader (host; not rebuilt).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput
{
    <T> Optional<T> read(String key, Codec<T> codec);

    String getStringOr(String key, String fallback);

    int getIntOr(String key, int fallback);

    long getLongOr(String key, long fallback);

    float getFloatOr(String key, float fallback);

    double getDoubleOr(String key, double fallback);

    boolean getBooleanOr(String key, boolean fallback);

    /** A reader for the nested compound under the key, if there is one. */
    Optional<ValueInput> child(String key);
}

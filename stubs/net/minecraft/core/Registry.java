// Stand-in for the game's registry interface (host; not rebuilt).
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends Iterable<T>
{
    /** Adds the value under the id and returns it. */
    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value)
    {
        ((MappedRegistry<V>) registry).put(id, value);

        return value;
    }

    boolean containsKey(Identifier id);

    /** The value under the id, or null. */
    T getValue(Identifier id);

    /** The id of the value, or null when it is not registered. */
    Identifier getKey(T value);

    Set<Identifier> keySet();

    /** The keys of all entries, in registration order. */
    Set<ResourceKey<T>> registryKeySet();

    /** The value under the key, or null. */
    T getValue(ResourceKey<T> key);
}

// Stand-in for the game's map-backed registry (host; not rebuilt).
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T>
{
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key)
    {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key()
    {
        return this.key;
    }

    /**
     * Refuses only a repeated id; the game's registry also refuses a value already registered and
     * any add once frozen.
     */
    synchronized void put(Identifier id, T value)
    {
        if (this.byId.containsKey(id))
        {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + this.key.identifier());
        }

        this.byId.put(id, value);
        this.byValue.put(value, id);
    }

    @Override
    public synchronized boolean containsKey(Identifier id)
    {
        return this.byId.containsKey(id);
    }

    @Override
    public synchronized T getValue(Identifier id)
    {
        return this.byId.get(id);
    }

    @Override
    public synchronized Identifier getKey(T value)
    {
        return this.byValue.get(value);
    }

    @Override
    public synchronized Set<Identifier> keySet()
    {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(this.byId.keySet()));
    }

    @Override
    public synchronized Set<ResourceKey<T>> registryKeySet()
    {
        Set<ResourceKey<T>> keys = new java.util.LinkedHashSet<>();

        for (Identifier id : this.byId.keySet())
        {
            keys.add(ResourceKey.create(this.key, id));
        }

        return Collections.unmodifiableSet(keys);
    }

    @Override
    public synchronized T getValue(ResourceKey<T> key)
    {
        return this.byId.get(key.identifier());
    }

    @Override
    public synchronized Iterator<T> iterator()
    {
        return java.util.List.copyOf(this.byId.values()).iterator();
    }
}

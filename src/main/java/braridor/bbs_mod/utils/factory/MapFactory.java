/*
 * Maps each Link key to a class and a data object, kept in two insertion-ordered maps that
 * register fills together, so getKeys lists keys in registration order. create builds a new
 * instance through the class's public no-argument constructor.
 */
package braridor.bbs_mod.utils.factory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import braridor.bbs_mod.resources.Link;

/**
 * Registriert Klassen unter einem Schluessel und erstellt Instanzen davon.
 */
public class MapFactory<T, D>
{
    private final Map<Link, Class<? extends T>> types = new LinkedHashMap<>();
    private final Map<Link, D> data = new LinkedHashMap<>();

    public MapFactory<T, D> register(Link key, Class<? extends T> clazz, D data)
    {
        // Registering a key again replaces its class and data but keeps the key's first place in
        // the order.
        this.types.put(key, clazz);
        this.data.put(key, data);

        return this;
    }

    public Set<Link> getKeys()
    {
        // A read-only view backed by the map, so later registrations appear in it.
        return Collections.unmodifiableSet(this.types.keySet());
    }

    /**
     * Schluessel, unter dem genau diese Klasse registriert ist, oder null.
     */
    public Link getType(Class<?> clazz)
    {
        for (Map.Entry<Link, Class<? extends T>> entry : this.types.entrySet())
        {
            // Matches the exact class only; a subclass of a registered class gives null.
            if (entry.getValue() == clazz)
            {
                return entry.getKey();
            }
        }

        return null;
    }

    public D getData(Link key)
    {
        return this.data.get(key);
    }

    public T create(Link key)
    {
        Class<? extends T> clazz = this.types.get(key);

        if (clazz == null)
        {
            return null;
        }

        try
        {
            // A class without a public no-argument constructor, or one whose constructor throws,
            // ends in IllegalStateException.
            return clazz.getConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Can't create " + key + " (" + clazz.getName() + ")", e);
        }
    }
}

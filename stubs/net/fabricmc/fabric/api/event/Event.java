// Stand-in for Fabric's event (host; not rebuilt): register adds a listener, invoker() calls every listener.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

public final class Event<T>
{
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    Event(Class<? super T> type, Function<T[], T> invokerFactory)
    {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(this.listeners);
    }

    /** Adds the listener; it is called after the ones registered before it. */
    public synchronized void register(T listener)
    {
        if (listener == null)
        {
            throw new NullPointerException("Tried to register a null listener");
        }

        T[] grown = java.util.Arrays.copyOf(this.listeners, this.listeners.length + 1);

        grown[this.listeners.length] = listener;
        this.listeners = grown;
        this.invoker = this.invokerFactory.apply(grown.clone());
    }

    /** A listener that calls every registered listener in order. */
    public T invoker()
    {
        return this.invoker;
    }
}

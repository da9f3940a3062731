/*
 * Dispatches events by reflection. register stores one Listener for each public method, inherited
 * ones included, that has @Subscribe and exactly one parameter. post calls, in registration order,
 * every listener whose parameter type accepts the event, then returns the event so the caller can
 * read what handlers set on it. Registering the same object twice makes its handlers run twice per
 * event.
 */
package braridor.bbs_mod.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Verteilt Ereignisse an die {@link Subscribe}-Methoden registrierter Objekte.
 */
public class EventBus
{
    private final List<Listener> listeners = new ArrayList<>();

    public void register(Object object)
    {
        for (Method method : object.getClass().getMethods())
        {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1)
            {
                this.listeners.add(new Listener(object, method));
            }
        }
    }

    public <T> T post(T event)
    {
        // Loops over a copy, so a handler that registers objects during a post causes no
        // ConcurrentModificationException. The new listeners get the next post, not this one.
        for (Listener listener : new ArrayList<>(this.listeners))
        {
            // A handler whose parameter is a supertype also receives subtype events. A null event
            // is an instance of nothing, so no handler runs.
            if (listener.method.getParameterTypes()[0].isInstance(event))
            {
                try
                {
                    listener.method.invoke(listener.object, event);
                }
                catch (IllegalAccessException e)
                {
                    throw new IllegalStateException(e);
                }
                catch (InvocationTargetException e)
                {
                    // Rethrows the handler's own exception wrapped, which ends the post: later
                    // listeners are not called for this event.
                    throw new RuntimeException("Event handler " + listener.method + " failed", e.getCause());
                }
            }
        }

        return event;
    }

    private record Listener(Object object, Method method)
    {}
}

// Stand-in for Fabric's event factory (host; not rebuilt).
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

public final class EventFactory
{
    private EventFactory()
    {}

    /** An event whose invoker is built from the current listener array by the factory. */
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory)
    {
        return new Event<>(type, invokerFactory);
    }
}

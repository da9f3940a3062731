// Stand-in for Fabric's server tick events (host; not rebuilt).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents
{
    /** Fired at the start of each server tick, before the tick counter advances. */
    public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class,
        (listeners) -> (server) ->
        {
            for (StartTick listener : listeners)
            {
                listener.onStartTick(server);
            }
        });

    /** Fired at the end of each server tick, after every level has ticked. */
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
        (listeners) -> (server) ->
        {
            for (EndTick listener : listeners)
            {
                listener.onEndTick(server);
            }
        });

    private ServerTickEvents()
    {}

    @FunctionalInterface
    public interface StartTick
    {
        void onStartTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndTick
    {
        void onEndTick(MinecraftServer server);
    }
}

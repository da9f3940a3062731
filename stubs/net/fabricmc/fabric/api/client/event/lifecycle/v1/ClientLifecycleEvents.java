// Stand-in for Fabric's client lifecycle events (host; not rebuilt).
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents
{
    /** Fired once the client is set up (after every client entrypoint). */
    public static final Event<ClientStarted> CLIENT_STARTED = EventFactory.createArrayBacked(ClientStarted.class,
        (listeners) -> (client) ->
        {
            for (ClientStarted listener : listeners)
            {
                listener.onClientStarted(client);
            }
        });

    /** Fired when the client begins to shut down. */
    public static final Event<ClientStopping> CLIENT_STOPPING = EventFactory.createArrayBacked(ClientStopping.class,
        (listeners) -> (client) ->
        {
            for (ClientStopping listener : listeners)
            {
                listener.onClientStopping(client);
            }
        });

    private ClientLifecycleEvents()
    {}

    @FunctionalInterface
    public interface ClientStarted
    {
        void onClientStarted(Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping
    {
        void onClientStopping(Minecraft client);
    }
}

// Stand-in for Fabric's client connection events (host; not rebuilt).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

/**
 * Fabric's class also has INIT and JOIN events for the start of a connection; this stub has only
 * DISCONNECT.
 */
public final class ClientPlayConnectionEvents
{
    /** Fired when the client leaves the world. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
        (listeners) -> (handler, client) ->
        {
            for (Disconnect listener : listeners)
            {
                listener.onPlayDisconnect(handler, client);
            }
        });

    private ClientPlayConnectionEvents()
    {}

    @FunctionalInterface
    public interface Disconnect
    {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}

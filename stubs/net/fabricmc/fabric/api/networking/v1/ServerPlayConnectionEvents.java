// Stand-in for Fabric's server connection events (host; not rebuilt).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents
{
    /** Fired when a player has joined and can be sent packets. */
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
        (listeners) -> (handler, sender, server) ->
        {
            for (Join listener : listeners)
            {
                listener.onPlayReady(handler, sender, server);
            }
        });

    private ServerPlayConnectionEvents()
    {}

    @FunctionalInterface
    public interface Join
    {
        void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server);
    }
}

// Stand-in for the game's network connection (host; not rebuilt): a packet sent is handed to the receiving listener, if any.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection
{
    private PacketListener receiver;

    /** A connection with nobody on the other end: packets sent are dropped. */
    public Connection(PacketFlow receiving)
    {
        this((PacketListener) null);
    }

    public Connection(PacketListener receiver)
    {
        this.receiver = receiver;
    }

    public void setReceiver(PacketListener receiver)
    {
        this.receiver = receiver;
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet)
    {
        if (this.receiver != null)
        {
            ((Packet<PacketListener>) packet).handle(this.receiver);
        }
    }
}

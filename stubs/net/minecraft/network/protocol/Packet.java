// Stand-in for the game's network packet (host; not rebuilt).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener>
{
    void handle(T listener);
}

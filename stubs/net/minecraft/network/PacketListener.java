// Stand-in for the game's packet receiver (host; not rebuilt).
package net.minecraft.network;

public interface PacketListener
{
}

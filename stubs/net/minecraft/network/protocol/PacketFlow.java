// Stand-in for the game's packet directions (host; not rebuilt).
package net.minecraft.network.protocol;

public enum PacketFlow
{
    SERVERBOUND,
    CLIENTBOUND
}

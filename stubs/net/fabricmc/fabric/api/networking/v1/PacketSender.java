// Stand-in for Fabric's packet sender handed to connection events (host; not rebuilt).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender
{
}

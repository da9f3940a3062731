// Stand-in for the game's player list removal packet (host; not rebuilt).
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerInfoRemovePacket(List<UUID> profileIds) implements Packet<ClientGamePacketListener>
{
    @Override
    public void handle(ClientGamePacketListener listener)
    {
        listener.handlePlayerInfoRemove(this);
    }
}

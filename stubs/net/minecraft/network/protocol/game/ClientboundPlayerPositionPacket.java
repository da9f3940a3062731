// Stand-in for the game's player teleport packet (host; not rebuilt).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot) implements Packet<ClientGamePacketListener>
{
    @Override
    public void handle(ClientGamePacketListener listener)
    {
        listener.handleMovePlayer(this);
    }
}

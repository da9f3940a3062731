// Stand-in for the game's client-side packet receiver (host; not rebuilt).
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener
{
    void handleSystemChat(ClientboundSystemChatPacket packet);

    void handleAddEntity(ClientboundAddEntityPacket packet);

    void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet);

    void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet);

    void handleBlockUpdate(ClientboundBlockUpdatePacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
}

// Stand-in for the game's system chat packet (host; not rebuilt).
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener>
{
    @Override
    public void handle(ClientGamePacketListener listener)
    {
        listener.handleSystemChat(this);
    }
}

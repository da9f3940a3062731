// Stand-in for the game's server side of a player's connection (host; not rebuilt).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl
{
    protected final MinecraftServer server;
    protected final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie)
    {
        this.server = server;
        this.connection = connection;
        this.player = player;
    }

    public void send(Packet<?> packet)
    {
        this.connection.send(packet);
    }

    /** A command typed into chat (without the leading slash). */
    public void handleChatCommand(String command)
    {
        this.server.getCommands().performPrefixedCommand(this.player.createCommandSourceStack(), "/" + command);
    }

    /** A chat message: every player sees "<name> message". */
    public void handleChat(String message)
    {
        Component line = Component.literal("<" + this.player.getName().getString() + "> " + message);

        this.server.getPlayerList().broadcastAll(new ClientboundSystemChatPacket(line, false));
    }
}

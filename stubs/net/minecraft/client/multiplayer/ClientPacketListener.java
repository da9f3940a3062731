// Stand-in for the game's client side of the connection (host; not rebuilt).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

public class ClientPacketListener implements ClientGamePacketListener
{
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft)
    {
        this.minecraft = minecraft;
    }

    /** Chat goes to the chat box, overlay messages to the action bar. */
    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet)
    {
        if (packet.overlay())
        {
            this.minecraft.gui.setOverlayMessage(packet.content(), false);
        }
        else
        {
            this.minecraft.gui.getChat().addMessage(packet.content());
        }
    }

    /** Entities of the server are not copied to the client level here. */
    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet)
    {}

    @Override
    public void handlePlayerInfoUpdate(ClientboundPlayerInfoUpdatePacket packet)
    {}

    @Override
    public void handlePlayerInfoRemove(ClientboundPlayerInfoRemovePacket packet)
    {}

    /** A block changed on the server: the client level gets the same block. */
    @Override
    public void handleBlockUpdate(ClientboundBlockUpdatePacket packet)
    {
        if (this.minecraft.level != null)
        {
            this.minecraft.level.setBlock(packet.pos(), packet.blockState(), 0);
        }
    }

    /** The server moved the player: the local player takes the position. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet)
    {
        if (this.minecraft.player != null)
        {
            this.minecraft.player.snapTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        }
    }
}

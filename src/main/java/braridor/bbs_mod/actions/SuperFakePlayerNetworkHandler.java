/*
 * Gives the clientless replay player a game listener, so server code that reaches its connection
 * finds one. It is built on a new serverbound connection and an initial cookie made from the
 * player's own profile.
 */
package braridor.bbs_mod.actions;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Verbindung eines Spielers ohne Client: alles, was ihm geschickt wird, geht verloren.
 */
public class SuperFakePlayerNetworkHandler extends ServerGamePacketListenerImpl
{
    public SuperFakePlayerNetworkHandler(ServerPlayer player)
    {
        // The player must already hold its server and game profile, because the listener is made
        // from them before the player's connection field is set.
        super(player.getServer(), new Connection(PacketFlow.SERVERBOUND), player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
    }
}

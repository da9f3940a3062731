// Stand-in for the game's player list update packet (host; not rebuilt).
package net.minecraft.network.protocol.game;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ClientboundPlayerInfoUpdatePacket implements Packet<ClientGamePacketListener>
{
    private final EnumSet<Action> actions;
    /**
     * The game's packet copies each player into an entry record, while this stub keeps the player
     * objects themselves.
     */
    private final List<ServerPlayer> players;

    public ClientboundPlayerInfoUpdatePacket(EnumSet<Action> actions, Collection<ServerPlayer> players)
    {
        this.actions = EnumSet.copyOf(actions);
        this.players = List.copyOf(players);
    }

    public EnumSet<Action> actions()
    {
        return this.actions;
    }

    public List<ServerPlayer> players()
    {
        return this.players;
    }

    @Override
    public void handle(ClientGamePacketListener listener)
    {
        listener.handlePlayerInfoUpdate(this);
    }

    /**
     * The game's enum has more actions, such as UPDATE_LATENCY and INITIALIZE_CHAT.
     */
    public enum Action
    {
        ADD_PLAYER,
        UPDATE_GAME_MODE,
        UPDATE_LISTED,
        UPDATE_DISPLAY_NAME
    }
}

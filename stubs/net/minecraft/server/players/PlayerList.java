// Stand-in for the game's list of connected players (host; not rebuilt).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Imitates the game's player list with a plain player list and an operator id set shared by op and
 * isOp.
 */
public class PlayerList
{
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server)
    {
        this.server = server;
    }

    /** Connects the player: gives it its connection, lists it and puts it into its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player)
    {
        // Unlike the game's list, this sends no login packets or join message.
        player.connection = new ServerGamePacketListenerImpl(this.server, connection, player, CommonListenerCookie.createInitial(player.getGameProfile(), false));
        this.players.add(player);
        player.level().addNewPlayer(player);
    }

    public void op(GameProfile profile)
    {
        this.ops.add(profile.id());
    }

    public boolean isOp(GameProfile profile)
    {
        return this.ops.contains(profile.id());
    }

    public List<ServerPlayer> getPlayers()
    {
        return List.copyOf(this.players);
    }

    public ServerPlayer getPlayer(UUID uuid)
    {
        for (ServerPlayer player : this.players)
        {
            if (player.getUUID().equals(uuid))
            {
                return player;
            }
        }

        return null;
    }

    /** Disconnects the player: unlists it and takes it out of its level. */
    public void remove(ServerPlayer player)
    {
        // Unlike the game, this saves no player data.
        this.players.remove(player);
        player.remove(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
    }

    public void broadcastAll(Packet<?> packet)
    {
        for (ServerPlayer player : this.getPlayers())
        {
            if (player.connection != null)
            {
                player.connection.send(packet);
            }
        }
    }

    /** Sends the packet to the players in the dimension. */
    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension)
    {
        for (ServerPlayer player : this.getPlayers())
        {
            if (player.connection != null && player.level().dimension() == dimension)
            {
                player.connection.send(packet);
            }
        }
    }
}

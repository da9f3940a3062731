// Stand-in for the game's server level (host; not rebuilt).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level
{
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension)
    {
        super(dimension, false, server.registryAccess());
        this.server = server;
    }

    @Override
    public MinecraftServer getServer()
    {
        return this.server;
    }

    @Override
    public List<ServerPlayer> players()
    {
        List<ServerPlayer> players = new ArrayList<>();

        for (Entity entity : this.getAllEntities())
        {
            if (entity instanceof ServerPlayer player)
            {
                players.add(player);
            }
        }

        return players;
    }

    /** Registers a joining player in the level (adds it unless it is already here). */
    public void addNewPlayer(ServerPlayer player)
    {
        if (this.getEntity(player.getUUID()) != player)
        {
            this.addFreshEntity(player);
        }
    }

    /** Tells the players in this level about the changed block. */
    @Override
    protected void blockChanged(BlockPos pos, BlockState state)
    {
        ClientboundBlockUpdatePacket packet = new ClientboundBlockUpdatePacket(pos, state);

        for (ServerPlayer player : this.players())
        {
            if (player.connection != null)
            {
                player.connection.send(packet);
            }
        }
    }

    /** Particles are only drawn by clients and nothing draws them here; returns 0 (none sent). */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed)
    {
        return 0;
    }
}

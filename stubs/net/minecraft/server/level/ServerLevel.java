// Stand-in for the game's server level (host; not rebuilt).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gamerules.GameRules;

public class ServerLevel extends Level
{
    private final MinecraftServer server;
    private final GameRules gameRules = new GameRules();
    private final DimensionType dimensionType = new DimensionType(java.util.Optional.of(Holder.direct(WorldClock.OVERWORLD)));
    private final ServerClockManager clockManager = new ServerClockManager();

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

    public GameRules getGameRules()
    {
        return this.gameRules;
    }

    public DimensionType dimensionType()
    {
        return this.dimensionType;
    }

    public ServerClockManager clockManager()
    {
        return this.clockManager;
    }

    /** The total ticks of the dimension's own clock (0 without one). */
    public long getDefaultClockTime()
    {
        return this.dimensionType.defaultClock().map(this.clockManager::getTotalTicks).orElse(0L);
    }

    /** Ticks the level; the dimension's clock advances while the ADVANCE_TIME rule is on. */
    @Override
    public void tick()
    {
        super.tick();

        if (this.gameRules.get(GameRules.ADVANCE_TIME))
        {
            this.dimensionType.defaultClock().ifPresent(clock -> this.clockManager.setTotalTicks(clock, this.clockManager.getTotalTicks(clock) + 1));
        }
    }
}

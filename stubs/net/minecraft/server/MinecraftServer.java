// Stand-in for the game's (integrated) server (host; not rebuilt).
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource
{
    private static final Logger LOG = LoggerFactory.getLogger("MinecraftServer");

    private final RegistryAccess registryAccess = new RegistryAccess() {};
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    private boolean running = true;
    private int clearWeatherTime;
    private int weatherTime;
    private boolean raining;
    private boolean thundering;

    /** A server with an overworld and the game's commands. */
    public MinecraftServer()
    {
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.commands = new Commands(Commands.CommandSelection.INTEGRATED);
    }

    public RegistryAccess registryAccess()
    {
        return this.registryAccess;
    }

    public ServerLevel overworld()
    {
        return this.levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension)
    {
        return this.levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels()
    {
        return this.levels.values();
    }

    public PlayerList getPlayerList()
    {
        return this.playerList;
    }

    public Commands getCommands()
    {
        return this.commands;
    }

    public int getTickCount()
    {
        return this.tickCount;
    }

    public boolean isRunning()
    {
        return this.running;
    }

    /** Runs the task on the server thread at the start of the next server tick. */
    public void execute(Runnable task)
    {
        this.tasks.add(task);
    }

    /** One server tick: runs the queued tasks, counts it, then ticks every level. */
    public void tickServer()
    {
        Runnable task;

        while ((task = this.tasks.poll()) != null)
        {
            task.run();
        }

        this.tickCount++;

        for (ServerLevel level : this.levels.values())
        {
            level.tick();
        }
    }

    /** Sets the overworld's weather: ticks of clear sky, ticks of rain/thunder, and whether it rains and thunders. */
    public void setWeatherParameters(int clearWeatherTime, int weatherTime, boolean raining, boolean thundering)
    {
        this.clearWeatherTime = clearWeatherTime;
        this.weatherTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Disconnects every player and stops. */
    public void halt()
    {
        for (var player : this.playerList.getPlayers())
        {
            this.playerList.remove(player);
        }

        this.running = false;
    }

    /** Messages to the server console go to its log. */
    @Override
    public void sendSystemMessage(Component message)
    {
        LOG.info(message.getString());
    }
}

// Stand-in for the game's client-side level (host; not rebuilt).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * players() filters all entities into a new list each call, unlike the game's stored list.
 */
public class ClientLevel extends Level
{
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess)
    {
        super(dimension, true, registryAccess);
    }

    public ClientChunkCache getChunkSource()
    {
        return this.chunkSource;
    }

    @Override
    public List<AbstractClientPlayer> players()
    {
        List<AbstractClientPlayer> players = new ArrayList<>();

        for (Entity entity : this.getAllEntities())
        {
            if (entity instanceof AbstractClientPlayer player)
            {
                players.add(player);
            }
        }

        return players;
    }
}

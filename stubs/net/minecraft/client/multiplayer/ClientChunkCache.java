// Stand-in for the game's client chunk cache (host; not rebuilt).
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache
{
    private final Level level;

    public ClientChunkCache(Level level)
    {
        this.level = level;
    }

    /** The chunk at the chunk coordinates; the stand-in level holds every chunk. */
    public LevelChunk getChunkNow(int x, int z)
    {
        return this.level.getChunkAt(new BlockPos(x << 4, 0, z << 4));
    }
}

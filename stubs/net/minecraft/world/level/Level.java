// Stand-in for the game's level: holds the entities and blocks put into it (host; not rebuilt).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.attribute.EnvironmentAttributeSystem;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public abstract class Level
{
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RegistryAccess registryAccess;
    private final DamageSources damageSources = new DamageSources();
    private final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    private final Map<Integer, Entity> entitiesById = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private long gameTime;
    private final EnvironmentAttributeSystem environmentAttributes = new EnvironmentAttributeSystem();

    protected Level(ResourceKey<Level> dimension, boolean clientSide, RegistryAccess registryAccess)
    {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.registryAccess = registryAccess;
    }

    public EnvironmentAttributeSystem environmentAttributes()
    {
        return this.environmentAttributes;
    }

    public ResourceKey<Level> dimension()
    {
        return this.dimension;
    }

    public boolean isClientSide()
    {
        return this.clientSide;
    }

    public RegistryAccess registryAccess()
    {
        return this.registryAccess;
    }

    public DamageSources damageSources()
    {
        return this.damageSources;
    }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer()
    {
        return null;
    }

    public long getGameTime()
    {
        return this.gameTime;
    }

    public int getMinY()
    {
        return -64;
    }

    /* Blocks */

    public LevelChunk getChunkAt(BlockPos pos)
    {
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;

        return this.chunks.computeIfAbsent(((long) cx << 32) | (cz & 0xFFFFFFFFL), (key) -> new LevelChunk(this, cx, cz));
    }

    public BlockState getBlockState(BlockPos pos)
    {
        return this.getChunkAt(pos).getBlockState(pos);
    }

    /** Puts the state at the position; returns whether the block there changed. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags)
    {
        BlockState previous = this.getChunkAt(pos).setBlockState(pos, state, flags);

        if (previous == null)
        {
            return false;
        }

        this.blockChanged(pos.immutable(), state);

        return true;
    }

    /** Breaks the block: air takes its place (no loot here); false when it was air already. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker)
    {
        return !this.getBlockState(pos).isAir() && this.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Shows the breaker's crack stage (0-9) on the block to the players; other values take it away. Nothing is drawn here. */
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress)
    {}

    /** Called after a block changed. */
    protected void blockChanged(BlockPos pos, BlockState state)
    {}

    public BlockEntity getBlockEntity(BlockPos pos)
    {
        return this.getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity)
    {
        this.getChunkAt(blockEntity.getBlockPos()).setBlockEntity(blockEntity);
    }

    /* Entities */

    /** Adds the entity; false when it was removed or an entity with its UUID is already here. */
    public boolean addFreshEntity(Entity entity)
    {
        if (entity.isRemoved() || this.entitiesByUuid.containsKey(entity.getUUID()))
        {
            return false;
        }

        entity.setLevel(this);
        this.entitiesByUuid.put(entity.getUUID(), entity);
        this.entitiesById.put(entity.getId(), entity);
        entity.setLevelCallback((reason) -> this.removeEntity(entity));

        return true;
    }

    private void removeEntity(Entity entity)
    {
        this.entitiesByUuid.remove(entity.getUUID(), entity);
        this.entitiesById.remove(entity.getId(), entity);
    }

    public Entity getEntity(int id)
    {
        return this.entitiesById.get(id);
    }

    public Entity getEntity(UUID uuid)
    {
        return this.entitiesByUuid.get(uuid);
    }

    /** A snapshot of every entity in the level, in the order they were added. */
    public Iterable<Entity> getAllEntities()
    {
        return new ArrayList<>(this.entitiesByUuid.values());
    }

    public List<? extends Player> players()
    {
        List<Player> players = new ArrayList<>();

        for (Entity entity : this.entitiesByUuid.values())
        {
            if (entity instanceof Player player)
            {
                players.add(player);
            }
        }

        return players;
    }

    /** Entities whose box overlaps the area, other than {@code except}, that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB area, Predicate<? super Entity> filter)
    {
        List<Entity> found = new ArrayList<>();

        for (Entity entity : this.entitiesByUuid.values())
        {
            if (entity != except && entity.getBoundingBox().intersects(area) && filter.test(entity))
            {
                found.add(entity);
            }
        }

        return found;
    }

    public List<Entity> getEntities(Entity except, AABB area)
    {
        return this.getEntities(except, area, (entity) -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter)
    {
        List<T> found = new ArrayList<>();

        for (Entity entity : this.entitiesByUuid.values())
        {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area))
            {
                T typed = type.cast(entity);

                if (filter.test(typed))
                {
                    found.add(typed);
                }
            }
        }

        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area)
    {
        return this.getEntitiesOfClass(type, area, (entity) -> true);
    }

    /** Shows a particle on the client; the stand-in draws none. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double velocityX, double velocityY, double velocityZ)
    {}

    /** Plays a sound on the client only; the stand-in has no audio. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay)
    {}

    /** One tick: advances the level time and ticks every entity that is still here. */
    public void tick()
    {
        this.gameTime++;

        for (Entity entity : this.getAllEntities())
        {
            if (!entity.isRemoved() && entity.level() == this)
            {
                entity.tick();
            }
        }
    }
}

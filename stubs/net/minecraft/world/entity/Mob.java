// Stand-in for the game's mob (host; not rebuilt).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity
{
    private boolean noAi;
    private boolean persistenceRequired;
    private PathNavigation navigation;
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);

    protected Mob(EntityType<? extends Mob> type, Level level)
    {
        super(type, level);
    }

    /** The mob's path planner, made by {@link #createNavigation} on first use. */
    public PathNavigation getNavigation()
    {
        if (this.navigation == null)
        {
            this.navigation = this.createNavigation(this.level());
        }

        return this.navigation;
    }

    protected PathNavigation createNavigation(Level level)
    {
        return new GroundPathNavigation(this, level);
    }

    /** The cost of stepping on a node of the type; negative means the mob never goes there. */
    public float getPathfindingMalus(PathType type)
    {
        Float malus = this.pathfindingMalus.get(type);

        return malus == null ? type.getMalus() : malus;
    }

    public void setPathfindingMalus(PathType type, float malus)
    {
        this.pathfindingMalus.put(type, malus);
    }

    /** A mob's size follows {@link #getDefaultDimensions}. */
    @Override
    public EntityDimensions getDimensions(Pose pose)
    {
        return this.getDefaultDimensions(pose);
    }

    public boolean isNoAi()
    {
        return this.noAi;
    }

    public void setNoAi(boolean noAi)
    {
        this.noAi = noAi;
    }

    public boolean isPersistenceRequired()
    {
        return this.persistenceRequired;
    }

    public void setPersistenceRequired()
    {
        this.persistenceRequired = true;
    }

    /** A mob's tick (declared here so it can be hooked for mobs). */
    @Override
    public void tick()
    {
        super.tick();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output)
    {
        super.addAdditionalSaveData(output);
        output.putBoolean("NoAI", this.noAi);
        output.putBoolean("PersistenceRequired", this.persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input)
    {
        super.readAdditionalSaveData(input);
        this.noAi = input.getBooleanOr("NoAI", false);
        this.persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
    }
}

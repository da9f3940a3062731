// Stand-in for the game's mob (host; not rebuilt).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity
{
    private boolean noAi;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level)
    {
        super(type, level);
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

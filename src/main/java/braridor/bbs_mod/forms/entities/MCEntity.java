package braridor.bbs_mod.forms.entities;

import net.minecraft.world.entity.Entity;

/**
 * {@link IEntity} ueber einer Entitaet des Spiels.
 */
public class MCEntity implements IEntity
{
    private final Entity mcEntity;

    public MCEntity(Entity mcEntity)
    {
        this.mcEntity = mcEntity;
    }

    public Entity getMcEntity()
    {
        return this.mcEntity;
    }

    @Override
    public double getX()
    {
        return this.mcEntity.getX();
    }

    @Override
    public double getY()
    {
        return this.mcEntity.getY();
    }

    @Override
    public double getZ()
    {
        return this.mcEntity.getZ();
    }
}

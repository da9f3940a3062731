package braridor.bbs_mod.forms.entities;

import braridor.bbs_mod.entity.IEntityFormProvider;
import braridor.bbs_mod.forms.forms.Form;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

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
    public Form getForm()
    {
        return this.mcEntity instanceof IEntityFormProvider provider ? provider.getForm() : null;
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

    @Override
    public float getYaw()
    {
        return this.mcEntity.getYRot();
    }

    @Override
    public float getPitch()
    {
        return this.mcEntity.getXRot();
    }

    @Override
    public float getHeadYaw()
    {
        return this.mcEntity.getYHeadRot();
    }

    @Override
    public float getBodyYaw()
    {
        return this.mcEntity instanceof LivingEntity living ? living.yBodyRot : this.mcEntity.getYRot();
    }

    @Override
    public void setPosition(double x, double y, double z)
    {
        this.mcEntity.setPos(x, y, z);
    }

    @Override
    public void setYaw(float yaw)
    {
        this.mcEntity.setYRot(yaw);
    }

    @Override
    public void setPitch(float pitch)
    {
        this.mcEntity.setXRot(pitch);
    }

    @Override
    public void setHeadYaw(float yaw)
    {
        this.mcEntity.setYHeadRot(yaw);
    }

    @Override
    public void setBodyYaw(float yaw)
    {
        this.mcEntity.setYBodyRot(yaw);
    }

    @Override
    public int getAge()
    {
        return this.mcEntity.tickCount;
    }

    @Override
    public void setAge(int age)
    {
        this.mcEntity.tickCount = age;
    }

    @Override
    public void update()
    {
        this.mcEntity.tick();
    }

    @Override
    public ItemStack getEquipmentStack(EquipmentSlot slot)
    {
        if (this.mcEntity instanceof LivingEntity living)
        {
            return slot == EquipmentSlot.MAINHAND ? living.getMainHandItem() : living.getOffhandItem();
        }

        return ItemStack.EMPTY;
    }
}

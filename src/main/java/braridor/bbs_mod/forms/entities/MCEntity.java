/*
 * Adapts a game Entity to IEntity by reading and writing the entity's own fields and methods,
 * keeping no state besides the wrapped entity, so each getter reflects the entity at the moment of
 * the call. Values that only living entities or players have, such as head and body yaw, items,
 * health, hunger, hurt timer and arm swing, fall back to the plain rotation, an empty stack or
 * zero when the entity lacks them. The form is read from the entity only when it implements
 * IEntityFormProvider.
 */
package braridor.bbs_mod.forms.entities;

import braridor.bbs_mod.entity.IEntityFormProvider;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.utils.AABB;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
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
        // An entity that does not provide forms wears none, so this yields null.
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
    public double getPrevX()
    {
        return this.mcEntity.xo;
    }

    @Override
    public double getPrevY()
    {
        return this.mcEntity.yo;
    }

    @Override
    public double getPrevZ()
    {
        return this.mcEntity.zo;
    }

    @Override
    public float getPrevHeadYaw()
    {
        // An entity that is not living has no head rotation of its own, so its previous yaw stands
        // in.
        return this.mcEntity instanceof LivingEntity living ? living.yHeadRotO : this.mcEntity.yRotO;
    }

    @Override
    public float getPrevPitch()
    {
        return this.mcEntity.xRotO;
    }

    @Override
    public float getEyeHeight()
    {
        return this.mcEntity.getEyeHeight();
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
        // Same fallback as the head yaw: a non-living entity's body faces its plain yaw.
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
    public AABB getPickingHitbox()
    {
        Form form = this.getForm();

        // The form's box is centred on the entity's X and Z and rises from its feet; for example
        // width 0.5 and height 1.8 at x 10 give a box from x 9.75 to 10.25, 1.8 tall.
        if (form != null && form.hitbox.get())
        {
            double w = form.hitboxWidth.get();

            return new AABB(this.getX() - w / 2D, this.getY(), this.getZ() - w / 2D, w, form.hitboxHeight.get(), w);
        }

        // The game's box is named in full because AABB here is the mod's own type; its min and max
        // corners become a min corner plus sizes, the same layout as the form branch.
        net.minecraft.world.phys.AABB box = this.mcEntity.getBoundingBox();

        return new AABB(box.minX, box.minY, box.minZ, box.maxX - box.minX, box.maxY - box.minY, box.maxZ - box.minZ);
    }

    /** A player's hotbar; another living entity holds its main hand item in slot 0. */
    @Override
    public ItemStack getHotbarItem(int slot)
    {
        if (this.mcEntity instanceof Player player)
        {
            return player.getInventory().getItem(slot);
        }

        // Only slot 0 maps to the main hand; every other slot is empty for non-players.
        return slot == 0 ? this.getEquipmentStack(EquipmentSlot.MAINHAND) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack getEquipmentStack(EquipmentSlot slot)
    {
        if (this.mcEntity instanceof LivingEntity living)
        {
            return living.getItemBySlot(slot);
        }

        return ItemStack.EMPTY;
    }

    @Override
    public int getSelectedSlot()
    {
        return this.mcEntity instanceof Player player ? player.getInventory().getSelectedSlot() : 0;
    }

    @Override
    public int getHurtTimer()
    {
        return this.mcEntity instanceof LivingEntity living ? living.hurtTime : 0;
    }

    @Override
    public float getHealth()
    {
        return this.mcEntity instanceof LivingEntity living ? living.getHealth() : 0F;
    }

    @Override
    public int getHunger()
    {
        return this.mcEntity instanceof Player player ? player.getFoodData().getFoodLevel() : 0;
    }

    @Override
    public float getHandSwingProgress(float transition)
    {
        // Interpolates between last tick's and this tick's swing; for example 0.2 and 0.6 at
        // transition 0.5 give 0.4.
        return this.mcEntity instanceof LivingEntity living ? living.oAttackAnim + (living.attackAnim - living.oAttackAnim) * transition : 0F;
    }
}

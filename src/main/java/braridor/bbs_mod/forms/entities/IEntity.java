package braridor.bbs_mod.forms.entities;

import braridor.bbs_mod.forms.forms.Form;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Entitaet, die eine Form traegt.
 */
public interface IEntity
{
    /** The form the entity wears, or null. */
    Form getForm();

    double getX();

    double getY();

    double getZ();

    float getYaw();

    float getPitch();

    float getHeadYaw();

    float getBodyYaw();

    void setPosition(double x, double y, double z);

    void setYaw(float yaw);

    void setPitch(float pitch);

    void setHeadYaw(float yaw);

    void setBodyYaw(float yaw);

    /** What the entity holds or wears in the slot (empty when nothing). */
    ItemStack getEquipmentStack(EquipmentSlot slot);
}

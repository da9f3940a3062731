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

    /** The entity's age in ticks; a film's actor is as old as its replay's tick (its form's frame). */
    int getAge();

    void setAge(int age);

    /** Advances the entity by one tick. */
    void update();

    ItemStack getEquipmentStack(EquipmentSlot slot);
}

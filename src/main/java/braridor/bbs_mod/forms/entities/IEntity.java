package braridor.bbs_mod.forms.entities;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.utils.AABB;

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

    /** The position at the previous tick. */
    double getPrevX();

    double getPrevY();

    double getPrevZ();

    float getPrevHeadYaw();

    float getPrevPitch();

    float getEyeHeight();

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

    /** The box that picks the entity: its form's own hitbox, or else the entity's. */
    AABB getPickingHitbox();

    /** The stack in that hotbar slot (0-8). */
    ItemStack getHotbarItem(int slot);

    ItemStack getEquipmentStack(EquipmentSlot slot);

    /** The hotbar slot in hand. */
    int getSelectedSlot();

    /** Ticks left of the red flash after a hit. */
    int getHurtTimer();

    float getHealth();

    /** The food level (0-20). */
    int getHunger();

    /** How far the arm's swing is (0-1) at that part of the tick. */
    float getHandSwingProgress(float transition);

    /** Whether a tracker shows this entity's hand; the companion's mixin keeps a flag per MCEntity. */
    default boolean getShowHand()
    {
        return true;
    }

    /** Whether a tracker shows this entity's HUD; the companion's mixin keeps a flag per MCEntity. */
    default boolean getShowHud()
    {
        return true;
    }
}

// Stand-in for the game's equipment slots (host; not rebuilt).
package net.minecraft.world.entity;

public enum EquipmentSlot
{
    MAINHAND,
    OFFHAND
}

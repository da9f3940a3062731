// Stand-in for the game's mob category (host; not rebuilt).
package net.minecraft.world.entity;

public enum MobCategory
{
    MONSTER,
    CREATURE,
    MISC
}

// Stand-in for the game's zombie (host; not rebuilt).
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * This extends PathfinderMob here, while the game's extends Monster.
 */
public class Zombie extends PathfinderMob
{
    public Zombie(EntityType<? extends Zombie> type, Level level)
    {
        super(type, level);
    }

    public Zombie(Level level)
    {
        this(EntityTypes.ZOMBIE, level);
    }
}

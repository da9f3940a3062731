// Stand-in for the game's link from an entity to the level storage holding it (host; not rebuilt).
package net.minecraft.world.level.entity;

import net.minecraft.world.entity.Entity;

public interface EntityInLevelCallback
{
    EntityInLevelCallback NULL = reason -> {};

    void onRemove(Entity.RemovalReason reason);
}

// Stand-in for the game's vanilla entity types (host; not rebuilt).
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes
{
    public static final EntityType<Player> PLAYER = register("player",
        EntityType.Builder.<Player>createNothing(MobCategory.MISC).sized(0.6F, 1.8F).eyeHeight(1.62F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie",
        EntityType.Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F).eyeHeight(1.74F));
    public static final EntityType<Villager> VILLAGER = register("villager",
        EntityType.Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F).eyeHeight(1.62F));
    /**
     * PIG and COW build plain PathfinderMob entities here, while the game builds its own Pig and
     * Cow classes.
     */
    public static final EntityType<PathfinderMob> PIG = register("pig",
        EntityType.Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    public static final EntityType<PathfinderMob> COW = register("cow",
        EntityType.Builder.<PathfinderMob>of(PathfinderMob::new, MobCategory.CREATURE).sized(0.9F, 1.4F).eyeHeight(1.3F));
    public static final EntityType<ItemEntity> ITEM = register("item",
        EntityType.Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F).eyeHeight(0.2125F));

    private EntityTypes()
    {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.Builder<T> builder)
    {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), builder.build());
    }
}

// Stand-in for the game's entity type (host; not rebuilt).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity>
{
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions)
    {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
    }

    /** A new entity of this type in the level, not yet added to it; null for types that can't be made this way. */
    public T create(Level level, EntitySpawnReason reason)
    {
        return this.factory == null ? null : this.factory.create(this, level);
    }

    public MobCategory getCategory()
    {
        return this.category;
    }

    public EntityDimensions getDimensions()
    {
        return this.dimensions;
    }

    /** The type's name from its registry id, e.g. "minecraft:oak_boat" gives "Oak Boat". */
    public Component getDescription()
    {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);

        if (id == null)
        {
            return Component.literal("Entity");
        }

        StringBuilder name = new StringBuilder();

        for (String word : id.getPath().split("_"))
        {
            if (!word.isEmpty())
            {
                name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }

        return Component.literal(name.toString());
    }

    @Override
    public String toString()
    {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);

        return id == null ? "EntityType[unregistered]" : id.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity>
    {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity>
    {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);

        private Builder(EntityFactory<T> factory, MobCategory category)
        {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category)
        {
            return new Builder<>(factory, category);
        }

        /** A type whose entities can't be created by id (e.g. players). */
        public static <T extends Entity> Builder<T> createNothing(MobCategory category)
        {
            return new Builder<>(null, category);
        }

        public Builder<T> sized(float width, float height)
        {
            this.dimensions = EntityDimensions.scalable(width, height);

            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight)
        {
            this.dimensions = this.dimensions.withEyeHeight(eyeHeight);

            return this;
        }

        /** The type; register it with {@code Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type)}. */
        public EntityType<T> build()
        {
            return new EntityType<>(this.factory, this.category, this.dimensions);
        }
    }
}

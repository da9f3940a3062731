// Stand-in for the game's table of entity renderer factories (host; not rebuilt).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRenderers
{
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    private EntityRenderers()
    {}

    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider)
    {
        PROVIDERS.put(type, provider);
    }

    /** A renderer for each type with a factory. */
    public static Map<EntityType<?>, EntityRenderer<?, ?>> createEntityRenderers(EntityRendererProvider.Context context)
    {
        Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

        PROVIDERS.forEach((type, provider) -> renderers.put(type, provider.create(context)));

        return renderers;
    }
}

// Stand-in for Fabric's entity renderer registry (host; not rebuilt).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry
{
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRendererRegistry()
    {}

    /** Sets the renderer the game builds for entities of the type; a later call replaces an earlier one. */
    public static synchronized <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider)
    {
        PROVIDERS.put(type, provider);
    }
}

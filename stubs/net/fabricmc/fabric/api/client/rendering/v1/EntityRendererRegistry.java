// Stand-in for Fabric's entity renderer registry (host; not rebuilt).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry
{
    private EntityRendererRegistry()
    {}

    /** Sets the renderer the game builds for entities of the type; a later call replaces an earlier one. */
    public static synchronized <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider)
    {
        EntityRenderers.register(type, provider);
    }
}

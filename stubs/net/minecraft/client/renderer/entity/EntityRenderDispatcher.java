// Stand-in for the game's entity render dispatcher (host; not rebuilt).
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher
{
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers = Map.of();

    /** Builds the renderers anew from their factories, as a resource reload does. */
    public void onResourceManagerReload()
    {
        this.renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
    }

    /** The renderer of the entity's type; null without one. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity)
    {
        return (EntityRenderer<? super T, ?>) this.renderers.get(entity.getType());
    }
}

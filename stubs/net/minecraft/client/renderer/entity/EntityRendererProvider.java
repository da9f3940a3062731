// Stand-in for the game's entity renderer factory (host; not rebuilt).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity>
{
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer is built with. */
    class Context
    {
    }
}

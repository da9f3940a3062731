// Stand-in for the game's entity render dispatcher (host; not rebuilt).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher
{
    /** Whether the entity is drawn this frame; the stand-in culls nothing. */
    public boolean shouldRender(Entity entity, Frustum frustum, double cameraX, double cameraY, double cameraZ)
    {
        return true;
    }
}

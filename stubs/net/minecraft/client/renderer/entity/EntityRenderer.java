// Stand-in for the game's entity renderer base (host; not rebuilt).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState>
{
    protected EntityRenderer(EntityRendererProvider.Context context)
    {}

    public abstract S createRenderState();

    /** A new state filled from the entity. */
    public final S createRenderState(T entity, float partialTick)
    {
        S state = this.createRenderState();

        this.extractRenderState(entity, state, partialTick);

        return state;
    }

    /** Copies what the frame draws from the entity into the state; the stand-in copies nothing. */
    public void extractRenderState(T entity, S state, float partialTick)
    {}

    /** Hands the state's geometry to the collector; the stand-in hands over nothing. */
    public void submit(S state, PoseStack stack, SubmitNodeCollector collector)
    {}
}

// Stand-in for the game's living entity renderer (host; not rebuilt).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends EntityModel<? super S>> extends EntityRenderer<T, S>
{
    protected M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius)
    {
        super(context);

        this.model = model;
    }

    public M getModel()
    {
        return this.model;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick)
    {}

    /** The texture the entity is drawn with: each kind's renderer names its own (none here). */
    public Identifier getTextureLocation(S state)
    {
        return null;
    }

    /** The render type of the body, made with the texture the entity is drawn with. */
    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing)
    {
        return RenderTypes.itemEntityTranslucentCull(this.getTextureLocation(state));
    }
}

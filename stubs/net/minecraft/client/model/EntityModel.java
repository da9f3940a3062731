// Stand-in for the game's entity model (host; not rebuilt).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class EntityModel<S extends EntityRenderState>
{
    private final ModelPart root;

    public EntityModel(ModelPart root)
    {
        this.root = root;
    }

    public ModelPart root()
    {
        return this.root;
    }
}

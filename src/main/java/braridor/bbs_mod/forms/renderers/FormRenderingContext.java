package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.forms.entities.IEntity;

import net.minecraft.client.Camera;

/**
 * What one drawing of a form needs: where, for which entity, with which light and at which
 * partial tick.
 */
public class FormRenderingContext
{
    public FormRenderType type;
    public IEntity entity;
    public PoseStack stack;
    public int light;
    public int overlay;
    public float transition;
    public Camera camera;

    public FormRenderingContext set(FormRenderType type, IEntity entity, PoseStack stack, int light, int overlay, float transition)
    {
        this.type = type;
        this.entity = entity;
        this.stack = stack;
        this.light = light;
        this.overlay = overlay;
        this.transition = transition;

        return this;
    }

    public FormRenderingContext camera(Camera camera)
    {
        this.camera = camera;

        return this;
    }
}

package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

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
    /** The editor's camera, when the form is drawn through it (a picture-in-picture preview). */
    public braridor.bbs_mod.camera.Camera editorCamera;
    /** Set while drawing the picking pass: what is drawn under which index. */
    public StencilMap stencilMap;
    /** Drawn in a UI list or slot rather than the level. */
    public boolean ui;
    /** Drawn relative to the camera (no world position). */
    public boolean relative;
    /** Drawn by a model block rather than an entity. */
    public boolean modelRenderer;
    /** Tint (ARGB) over the form's own colour. */
    public int color = 0xFFFFFFFF;
    /** Whether the entity's held and worn items are drawn with it. */
    public boolean renderEquipment;
    /** A label drawn in the world: its text goes out in the collect pass, its card in another pass. */
    public boolean worldLabel;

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

    public boolean isPicking()
    {
        return this.stencilMap != null;
    }

    /** The index whatever is drawn now is picked under. */
    public int getPickingIndex()
    {
        return this.stencilMap.objectIndex;
    }

    public float getTransition()
    {
        return this.transition;
    }

    public FormRenderingContext camera(Camera camera)
    {
        this.camera = camera;

        return this;
    }

    public FormRenderingContext camera(braridor.bbs_mod.camera.Camera camera)
    {
        this.editorCamera = camera;

        return this;
    }

    /** Marks the drawing as a model block's. */
    public FormRenderingContext modelRenderer()
    {
        this.modelRenderer = true;

        return this;
    }
}

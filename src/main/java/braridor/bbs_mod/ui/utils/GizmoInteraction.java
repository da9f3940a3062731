package braridor.bbs_mod.ui.utils;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.graphics.Bildfilter;
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.utils.pose.Transform;

import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;

/**
 * The gizmo under the mouse in a 3D viewport: a picking pass draws its handles into the gizmo's
 * stencil (each in its index, see {@link StencilMap}) and reads the pixel under the mouse back;
 * a click on a handle starts the transform's edit locked to that handle's axes.
 */
public class GizmoInteraction
{
    private final StencilMap map = new StencilMap();
    /** Where the gizmo is and how the viewport sees it (null: no gizmo). */
    private final Supplier<GizmoDrag> frame;
    /** The transform being edited (null: none). */
    private final Supplier<UIPropTransform> transform;
    /** Makes the transform a handle edits ready (run when a handle is clicked). */
    private final Runnable prepare;
    private Gizmo.Handle hovered;

    public GizmoInteraction(Supplier<GizmoDrag> frame, Supplier<UIPropTransform> transform, Runnable prepare)
    {
        this.frame = frame;
        this.transform = transform;
        this.prepare = prepare;
    }

    /** The gizmo's placement for a frame: the view turned, moved to the gizmo, and sized by its distance so it keeps its size on screen. */
    public static Matrix4f ansicht(GizmoDrag frame)
    {
        return new Matrix4f(frame.view).translate(
            (float) (frame.gizmoOrigin.x - frame.cameraOrigin.x),
            (float) (frame.gizmoOrigin.y - frame.cameraOrigin.y),
            (float) (frame.gizmoOrigin.z - frame.cameraOrigin.z));
    }

    public static float skalierung(GizmoDrag frame)
    {
        return (float) frame.gizmoOrigin.distance(frame.cameraOrigin);
    }

    /** Finds the handle under the mouse (none while a handle is dragged or the mouse is off the viewport). */
    public void update(UIContext context)
    {
        this.hovered = null;

        GizmoDrag frame = this.frame.get();

        if (frame == null || Gizmo.INSTANCE.activeDragHandle() != null
            || !new Area(frame.viewportX, frame.viewportY, frame.viewportW, frame.viewportH).isInside(context))
        {
            return;
        }

        StencilFormFramebuffer stencil = Gizmo.INSTANCE.sphereHighlight(Math.max(frame.viewportW, 1), Math.max(frame.viewportH, 1));
        Texture main = stencil.getFramebuffer().getMainTexture();
        Matrix4fStack modelView = RenderSystem.getModelViewStack();
        PoseStack stack = new PoseStack();
        float scale = skalierung(frame);

        stack.mulPose(ansicht(frame));
        stack.scale(scale, scale, scale);
        this.map.setup();
        Projektion.sichern();
        Projektion.setzenUndUmkehren(frame.projection, ProjectionType.PERSPECTIVE);
        modelView.pushMatrix();
        modelView.identity();
        stencil.apply();
        PickZiel.anmelden(main.view(), stencil.getFramebuffer().textures.get(1).view());

        try
        {
            Gizmo.INSTANCE.auswahlZeichnen(stack, this.map);
            /* The target's origin is its bottom left */
            stencil.pick(context.mouseX - frame.viewportX, frame.viewportH - 1 - (context.mouseY - frame.viewportY));
        }
        finally
        {
            PickZiel.abmelden();
            stencil.unbind(this.map);
            modelView.popMatrix();
            Projektion.zurueck();
        }

        this.hovered = Gizmo.Handle.of(stencil.getIndex());
    }

    /** The hovered handle, or null. */
    public Gizmo.Handle getHovered()
    {
        return this.hovered;
    }

    /** A click on a hovered handle starts its edit. */
    public boolean mouseClicked(UIContext context)
    {
        if (this.hovered == null || context.mouseButton != 0)
        {
            return false;
        }

        this.prepare.run();

        UIPropTransform transform = this.transform.get();

        if (transform == null)
        {
            return false;
        }

        Gizmo.INSTANCE.start(this.hovered, transform);

        return true;
    }

    /** The hovered handle's pixels of the picking pass, tinted over the viewport. */
    public void renderSphereHighlight(UIContext context)
    {
        GizmoDrag frame = this.frame.get();

        if (this.hovered == null || frame == null)
        {
            return;
        }

        StencilFormFramebuffer stencil = Gizmo.INSTANCE.sphereHighlight(Math.max(frame.viewportW, 1), Math.max(frame.viewportH, 1));
        Texture main = stencil.getFramebuffer().getMainTexture();
        Texture highlight = stencil.zwischenbild();

        Bildfilter.kennungHervorheben(main, highlight, this.hovered.index, BBSSettings.stencilHighlightColor.get());
        context.batcher.texturedBox(() -> RenderPipelines.GUI_TEXTURED, highlight, 0xFFFFFFFF,
            frame.viewportX, frame.viewportY, frame.viewportW, frame.viewportH,
            0, main.height, main.width, 0F, main.width, main.height);
    }

    /** The numbers of the running handle edit (its operation's three values) beside the mouse. */
    public void renderReadout(UIContext context)
    {
        UIPropTransform transform = this.transform.get();

        if (transform == null || !transform.isEditing())
        {
            return;
        }

        Transform value = transform.getTransform();
        Vector3f v = switch (transform.getOp())
        {
            case TRANSLATE -> value.translate;
            case ROTATE -> value.rotate;
            case SCALE -> value.scale;
        };

        context.batcher.textShadow(String.format("%.2f %.2f %.2f", v.x, v.y, v.z), context.mouseX + 12, context.mouseY + 12);
    }
}

package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.utils.MatrixCache;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.utils.pose.Transform;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

import org.joml.Vector3f;

/**
 * Draws one form; each form gets its own renderer (see {@link braridor.bbs_mod.forms.FormUtilsClient}).
 */
public abstract class FormRenderer<T extends Form>
{
    protected final T form;

    public FormRenderer(T form)
    {
        this.form = form;
    }

    public T getForm()
    {
        return this.form;
    }

    /** A copy of the form's transform (translation, rotation, scale) to draw it with. */
    public Transform createTransform()
    {
        return this.form.transform.get().copy();
    }

    /** Draws the form in the level; a form without anything to draw there (e.g. a light) does nothing. */
    public void render(FormRenderingContext context)
    {
        this.render3D(context);
    }

    /**
     * Draws the form's arm in the first-person view in place of the player's; returns whether it
     * did. A form has no arm of its own unless its renderer draws one.
     */
    public boolean renderArm(PoseStack stack, int light, LocalPlayer player, InteractionHand hand)
    {
        return false;
    }

    /** The form's own drawing in the level. */
    protected void render3D(FormRenderingContext context)
    {}

    /** The matrices of the form's bones as the entity wears it at that part of the tick; a form without bones has none. */
    public MatrixCache collectMatrices(IEntity entity, float transition)
    {
        return new MatrixCache();
    }

    /** How far the form's shadow follows its drawn body away from the entity at that part of the tick; null: it stays under the entity. */
    public Vector3f getShadowDisplacement(IEntity entity, float transition)
    {
        return null;
    }

    /** Draws the form into the rectangle of a UI list or slot. */
    public void renderUI(UIContext context, int x1, int y1, int x2, int y2)
    {
        this.renderInUI(context, x1, y1, x2, y2);
    }

    /** Draws the form's icon into the rectangle of a UI list or slot. */
    protected void renderInUI(UIContext context, int x1, int y1, int x2, int y2)
    {}

    /** Draws the form's icon into a queued thumbnail's target, in the rectangle it was queued with. */
    public void zeichneMiniatur(UIContext context, int x1, int y1, int x2, int y2)
    {
        this.renderInUI(context, x1, y1, x2, y2);
    }
}

/*
 * Draws a ground shadow and the replay's name tag for one form during film rendering. Both are
 * placed relative to the camera by subtracting cx, cy and cz from world positions. einreichen
 * applies the gate checks and then runs the shadow step before the name-tag step. Each step wraps
 * its transform in its own push and pop of the pose stack, so neither translation leaks into the
 * other or into the caller. The shadow can be moved away from the form's position by the
 * renderer's displacement and by the replay's own offset.
 */
package braridor.bbs_mod.film;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.client.renderer.ModelBlockEntityRenderer;
import braridor.bbs_mod.forms.FormUtils;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.FormRenderer;
import braridor.bbs_mod.utils.StringUtils;

import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Zeichnet im Sammeldurchgang unter einer sichtbaren Form ihren Schatten und ueber ihrer Entitaet das
 * Namensschild des Replays.
 */
public class SchattenUndSchild
{
    /** Schatten und Namensschild, nur im Sammeldurchgang, nicht relativ, ohne Gizmo-Modus und ohne Map. */
    public static void einreichen(FilmControllerContext context, Form valueForm, IEntity entity, Vector3d position, Matrix4f matrix, PoseStack stack, float transition, float shadowSide, double cx, double cy, double cz, int light, boolean newFilm)
    {
        if (!FilmControllerContext.sammelDurchgang || newFilm || context.gizmoOnly || context.stencilMap != null)
        {
            return;
        }

        if (!valueForm.visible.get())
        {
            return;
        }

        SchattenUndSchild.schatten(context, valueForm, entity, position, matrix, stack, transition, shadowSide, cx, cy, cz);
        SchattenUndSchild.namensschild(context, entity, position, stack, cx, cy, cz, light);
    }

    private static void schatten(FilmControllerContext context, Form valueForm, IEntity entity, Vector3d position, Matrix4f matrix, PoseStack stack, float transition, float shadowSide, double cx, double cy, double cz)
    {
        // A shadowSide or shadow radius of zero or below disables only the shadow; the name tag is
        // still drawn afterwards.
        if (shadowSide <= 0 || context.shadowRadius <= 0)
        {
            return;
        }

        double sx = position.x;
        double sy = position.y;
        double sz = position.z;

        /* Auf Wunsch folgt der Schatten der Verschiebung der Form und dem Schatten-Offset des Replays. */
        FormRenderer formRenderer = FormUtilsClient.getRenderer(FormUtils.getRoot(valueForm));

        // The displacement and the offset apply only when the replay exists with shadowFollow
        // enabled and this is not the Iris shadow pass. Otherwise the shadow stays exactly at the
        // form position.
        if (formRenderer != null && !BBSRendering.isIrisShadowPass() && context.replay != null && context.replay.shadowFollow.get())
        {
            Vector3f displacement = formRenderer.getShadowDisplacement(entity, transition);

            if (displacement != null)
            {
                // transformDirection applies the matrix's rotation and scale but not its
                // translation, turning the form-local displacement into world axes before it is
                // added.
                matrix.transformDirection(displacement);
                sx += displacement.x;
                sy += displacement.y;
                sz += displacement.z;
            }

            Point extra = context.replay.shadowOffset.get();

            sx += extra.x;
            sy += extra.y;
            sz += extra.z;
        }

        stack.pushPose();
        // This converts the shadow position into camera-relative space. For example, world x 105.5
        // with camera x 100 becomes 5.5.
        stack.translate(sx - cx, sy - cy, sz - cz);
        ModelBlockEntityRenderer.renderShadow(context.consumers, stack, transition, sx, sy, sz, 0, 0, 0, context.shadowRadius, shadowSide);
        stack.popPose();
    }

    private static void namensschild(FilmControllerContext context, IEntity entity, Vector3d position, PoseStack stack, double cx, double cy, double cz, int light)
    {
        // An empty nameTag means no tag is drawn. Otherwise, color formatting in the text is
        // processed before it becomes a literal Component.
        if (context.nameTag.isEmpty())
        {
            return;
        }

        stack.pushPose();
        stack.translate(position.x - cx, position.y - cy, position.z - cz);
        BaseFilmController.renderNameTag(entity, Component.literal(StringUtils.processColoredText(context.nameTag)), stack, context.consumers, light, context.camera.orientation);
        stack.popPose();
    }
}

package braridor.bbs_mod.forms.renderers.utils;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.film.FilmControllerContext;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.utils.MatrixStackUtils;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/* Legt fest, in welchem Durchgang welche Teile einer Beschriftung gezeichnet werden,
 * und richtet Welt-Beschriftungen zur Kamera aus. */
public final class WorldLabelPhases
{
    private WorldLabelPhases()
    {}

    /* Sammeldurchgang einer Welt-Beschriftung (ohne Picking) */
    public static boolean collecting(FormRenderingContext context)
    {
        return context.worldLabel && !context.isPicking() && FilmControllerContext.sammelDurchgang;
    }

    /* Ob der Text gezeichnet wird: nie beim Picking, bei Welt-Beschriftungen nur im Sammeldurchgang */
    public static boolean text(FormRenderingContext context)
    {
        // Non-world labels draw text in every pass except picking.
        return !context.isPicking() && (!context.worldLabel || FilmControllerContext.sammelDurchgang);
    }

    /* Ob der Hintergrund gezeichnet wird: nie beim Picking und nie im Sammeldurchgang */
    public static boolean background(FormRenderingContext context)
    {
        // Non-world labels always draw their background outside picking.
        return !context.isPicking() && !collecting(context);
    }

    /* Welt-Beschriftungen uebernehmen die Drehung der Kameraansicht und behalten ihre Skalierung */
    public static void billboard(FormRenderingContext context)
    {
        if (!context.worldLabel)
        {
            MatrixStackUtils.billboard(context.stack);

            return;
        }

        Matrix4f pose = context.stack.last().pose();
        Matrix4f camera = BBSRendering.camera;
        // The scale must be read before the upper 3x3 is overwritten, since copying the camera
        // rotation discards it.
        Vector3f scale = pose.getScale(new Vector3f());

        // Only the rotation part is replaced. The translation in m30..m32 stays, so the label
        // keeps its position.
        pose.m00(camera.m00()).m01(camera.m01()).m02(camera.m02());
        pose.m10(camera.m10()).m11(camera.m11()).m12(camera.m12());
        pose.m20(camera.m20()).m21(camera.m21()).m22(camera.m22());
        pose.scale(scale);

        // After the rotation swap the old normal matrix no longer matches, so it is reset to
        // identity.
        context.stack.last().normal().identity();
    }
}

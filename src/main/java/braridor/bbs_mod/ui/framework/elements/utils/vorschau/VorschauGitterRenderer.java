/*
 * Draws an 11 by 11 line grid on the y = 0 plane into a picture-in-picture texture, using the
 * matrices carried by a VorschauGitterZustand. renderToTexture resets the pose to identity,
 * multiplies in the state's view matrix, passes the projection to Projektion, and then submits
 * LINES geometry whose vertices come from linie. The centre lines through x = 0 and z = 0 are
 * coloured and the rest are dark grey.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.Projektion;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class VorschauGitterRenderer extends PictureInPictureRenderer<VorschauGitterZustand>
{
    private static final boolean PROJEKTION_STATT_TEILUNG = true;

    @Override
    public Class<VorschauGitterZustand> getRenderStateClass()
    {
        return VorschauGitterZustand.class;
    }

    @Override
    protected String getTextureLabel()
    {
        return "bbs vorschau-gitter";
    }

    @Override
    protected void renderToTexture(VorschauGitterZustand zustand, PoseStack stapel, SubmitNodeCollector sammler)
    {
        // Reports the state's screen rectangle under the key pip.gitter, in the form "10,20 bis
        // 110,120".
        Messpunkt.zaehle("pip.gitter", zustand.x0() + "," + zustand.y0() + " bis " + zustand.x1() + "," + zustand.y1());

        // Newlines in the matrix text become spaces so each report stays on one line. The stack's
        // pose is read here, before it is reset below.
        Messpunkt.zaehle("pip.stapel", "vorgabe=" + stapel.last().pose().toString().replace('\n', ' ')
            + " || ansicht=" + zustand.ansicht().toString().replace('\n', ' '));

        stapel.pushPose();
        // Resetting to identity drops the pose the stack arrived with, so only the state's view
        // matrix, multiplied in next, places the grid. The push above and the pop at the end keep
        // this change local to the call.
        stapel.last().pose().identity();

        stapel.mulPose(zustand.ansicht());
        // The projection is passed once the view is on the stack and before any geometry is
        // submitted.
        Projektion.setzenUndUmkehren(zustand.projektion(), ProjectionType.PERSPECTIVE);

        final Matrix4f abbildung = null;

        sammler.submitCustomGeometry(stapel, RenderTypes.LINES, (pose, ecken) ->
        {
            // i runs from 0 to 10, so f = i - 5 gives 11 positions from -5 to 5, one unit apart.
            // Each position yields one line along z at x = f and one along x at z = f, 22 lines in
            // all.
            for (int i = 0; i <= 10; i++)
            {
                float f = i - 5;

                // f is 0 only when i = 5. There the line along z through x = 0 is blue and the
                // line along x through z = 0 is red; the other 20 lines are grey at 0.25.
                if (i == 5)
                {
                    linie(ecken, pose, abbildung, f, -5, f, 5, 0, 0, 1);
                    linie(ecken, pose, abbildung, -5, f, 5, f, 1, 0, 0);
                }
                else
                {
                    linie(ecken, pose, abbildung, f, -5, f, 5, 0.25F, 0.25F, 0.25F);
                    linie(ecken, pose, abbildung, -5, f, 5, f, 0.25F, 0.25F, 0.25F);
                }
            }
        });

        stapel.popPose();
    }

    /**
     * Emits one segment of two vertices, from (x1, 0, z1) to (x2, 0, z2), in the given RGB with
     * alpha 1 and line width 2.
     */
    private static void linie(VertexConsumer ecken, PoseStack.Pose pose, Matrix4f abbildung, float x1, float z1, float x2, float z2, float r, float g, float b)
    {
        if (abbildung == null)
        {
            /* Linie direkt in Weltkoordinaten auf der Ebene y = 0 */
            float wx = x2 - x1;
            float wz = z2 - z1;
            // The normal carries the segment's unit direction. For example, linie(-5, 0, 5, 0)
            // gives wx = 10, wz = 0, weite = 10, so the normal is (1, 0, 0).
            float weite = (float) Math.sqrt(wx * wx + wz * wz);

            // A zero-length segment has no direction and would divide by zero, so it is skipped.
            if (weite == 0)
            {
                return;
            }

            ecken.addVertex(pose, x1, 0, z1).setColor(r, g, b, 1).setNormal(pose, wx / weite, 0, wz / weite).setLineWidth(2);
            ecken.addVertex(pose, x2, 0, z2).setColor(r, g, b, 1).setNormal(pose, wx / weite, 0, wz / weite).setLineWidth(2);

            return;
        }

        /* Endpunkte selbst projizieren und durch w teilen */
        Vector4f a = abbildung.transform(new Vector4f(x1, 0, z1, 1));
        Vector4f e = abbildung.transform(new Vector4f(x2, 0, z2, 1));

        // Punkte hinter der Kamera verwerfen
        if (a.w <= 0.0001F || e.w <= 0.0001F)
        {
            return;
        }

        a.div(a.w);
        e.div(e.w);

        float dx = e.x - a.x;
        float dy = e.y - a.y;
        float laenge = (float) Math.sqrt(dx * dx + dy * dy);

        if (laenge == 0)
        {
            return;
        }

        dx /= laenge;
        dy /= laenge;

        ecken.addVertex(pose, a.x, a.y, a.z).setColor(r, g, b, 1).setNormal(pose, dx, dy, 0).setLineWidth(2);
        ecken.addVertex(pose, e.x, e.y, e.z).setColor(r, g, b, 1).setNormal(pose, dx, dy, 0).setLineWidth(2);
    }
}

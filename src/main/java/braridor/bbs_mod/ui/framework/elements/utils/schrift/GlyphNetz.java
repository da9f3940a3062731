/*
 * Collects glyph rectangles with lege and then hands all of them to the batcher in einreichen as
 * one GUI_TEXTURED mesh. The mesh uses the given atlas texture, a snapshot of the current pose and
 * a bounding rectangle, and einreichen then clears the list so the object can be filled again.
 * Positions are in GUI units, while texture coordinates stay in atlas pixels until einreichen
 * divides them by the square side seite.
 */
package braridor.bbs_mod.ui.framework.elements.utils.schrift;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

/**
 * Sammelt Buchstaben-Flaechen und reicht sie als EIN texturiertes Netz an den
 * Batcher.
 */
public final class GlyphNetz
{
    public record Flaeche(float x, float y, float w, float h, float u, float v, float uw, float vh, int farbe)
    {}

    private final List<Flaeche> flaechen = new ArrayList<>();

    public void lege(float x, float y, float w, float h, float u, float v, float uw, float vh, int farbe)
    {
        this.flaechen.add(new Flaeche(x, y, w, h, u, v, uw, vh, farbe));
    }

    public boolean leer()
    {
        return this.flaechen.isEmpty();
    }

    public void einreichen(Batcher2D batcher, Texture textur, int seite)
    {
        if (this.flaechen.isEmpty())
        {
            return;
        }

        // The pose is copied so the vertices use the transform that was current at submission,
        // even if the context pose changes before the consumer runs.
        Matrix3x2fc pose = new Matrix3x2f(batcher.getContext().pose());
        // The lambda gets its own copy because the list is cleared below; without it, a consumer
        // run after einreichen returns would see no quads.
        List<Flaeche> satz = new ArrayList<>(this.flaechen);

        batcher.netz(RenderPipelines.GUI_TEXTURED, (bau) ->
        {
            for (Flaeche f : satz)
            {
                // Atlas pixels become 0..1 coordinates, e.g. seite 512, u 16, uw 8 gives u1
                // 0.03125 and u2 0.046875.
                float u1 = f.u() / seite;
                float v1 = f.v() / seite;
                float u2 = (f.u() + f.uw()) / seite;
                float v2 = (f.v() + f.vh()) / seite;

                // Each quad writes four vertices in the order top-left, bottom-left, bottom-right,
                // top-right.
                bau.addVertexWith2DPose(pose, f.x(), f.y()).setUv(u1, v1).setColor(f.farbe());
                bau.addVertexWith2DPose(pose, f.x(), f.y() + f.h()).setUv(u1, v2).setColor(f.farbe());
                bau.addVertexWith2DPose(pose, f.x() + f.w(), f.y() + f.h()).setUv(u2, v2).setColor(f.farbe());
                bau.addVertexWith2DPose(pose, f.x() + f.w(), f.y()).setUv(u2, v1).setColor(f.farbe());
            }
        }, textur.guiSetup(), grenzen(pose));

        // grenzen was already evaluated as a call argument, so clearing here does not affect the
        // bounds.
        this.flaechen.clear();
    }

    /** Die umschliessenden Grenzen aller Flaechen, durch die Pose transformiert. */
    private ScreenRectangle grenzen(Matrix3x2fc pose)
    {
        // These extremes are replaced by the first rectangle; the list is never empty here because
        // einreichen returns early on empty.
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for (Flaeche f : this.flaechen)
        {
            minX = Math.min(minX, f.x());
            minY = Math.min(minY, f.y());
            maxX = Math.max(maxX, f.x() + f.w());
            maxY = Math.max(maxY, f.y() + f.h());
        }

        // Rounding outwards keeps partial pixels inside, e.g. x from 2.3 to 5.6 gives left 2 and
        // width 6 - 2 = 4, which is then mapped through the pose.
        int x = (int) Math.floor(minX);
        int y = (int) Math.floor(minY);

        return new ScreenRectangle(x, y, (int) Math.ceil(maxX) - x, (int) Math.ceil(maxY) - y).transformMaxBounds(pose);
    }
}

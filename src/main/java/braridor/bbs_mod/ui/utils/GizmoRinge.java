/*
 * Keeps meshes for the gizmo's rotation rings and draws them. auffrischen builds one white full
 * ring around +Y and a sphere from the axes scale and thickness settings, rebuilding them only
 * when those settings change. The ring is then rotated into an axis or turned toward the camera
 * and given its colour at draw time. Partial or coloured arcs come from a small access-ordered
 * cache keyed by exact shape and colour, closing the least recently used mesh once it exceeds 16
 * entries. Depending on the method and on which targets exist, a draw goes to the active pick
 * target, to Zeichenziel's colour and depth targets, or to a null render target.
 */
package braridor.bbs_mod.ui.utils;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.graphics.Draw;
import braridor.bbs_mod.graphics.GehaltenesNetz;
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.graphics.Projektion;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.graphics.Zeichenziel;
import braridor.bbs_mod.ui.framework.elements.utils.vorschau.GizmoZug;
import braridor.bbs_mod.utils.Axis;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class GizmoRinge
{
    /**
     * Upper bound on cached arc meshes: inserting a 17th distinct arc evicts the least recently
     * used one.
     */
    private static final int BOGEN_CACHE_MAX = 16;

    private GehaltenesNetz ring;
    private GehaltenesNetz kugel;
    /**
     * Access order (third constructor argument true) moves an entry to the end on every get or
     * put, so the iterator's first entry is the least recently used.
     */
    private final LinkedHashMap<BogenSchluessel, GehaltenesNetz> boegen = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Settings the ring and sphere were last built for; the null check on ring in auffrischen
     * forces the first build whatever these hold.
     */
    private float letzteSkalierung = -1;
    private float letzteDicke = -1;

    public void auffrischen()
    {
        float skalierung = BBSSettings.axesScale.get();
        float dicke = BBSSettings.axesThickness.get();

        // Rebuild only when the ring is missing or either setting changed, compared by exact float
        // equality.
        if (this.ring != null && skalierung == this.letzteSkalierung && dicke == this.letzteDicke)
        {
            return;
        }

        // Closing the old meshes also empties the arc cache, so a settings change drops every
        // cached arc too.
        this.freigeben();

        // Scale 2 and thickness 1.5 give radius 0.44 and ring width 0.06.
        float radius = 0.22F * skalierung;
        float ringDicke = 0.02F * skalierung * dicke;

        try (ByteBufferBuilder speicher = new ByteBufferBuilder(65536))
        {
            BufferBuilder bauer = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            // Built white with a full 0–360 sweep around +Y; ringZeichnen and billboardZeichnen
            // rotate it into place and pass the colour as a vector at draw time.
            Draw.arc3D(bauer, new PoseStack(), Axis.Y, radius, ringDicke, 1F, 1F, 1F, 0, 360);

            this.ring = new GehaltenesNetz(bauer.buildOrThrow());

            // The same storage is reused for the sphere once the ring's data has been wrapped in
            // its GehaltenesNetz.
            bauer = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            // Sphere with 24 × 24 subdivisions at the ring's radius, drawn by kugelMaskeZeichnen.
            Draw.sphere(bauer, new PoseStack(), radius, 24, 24, 1F, 1F, 1F, 1F);

            this.kugel = new GehaltenesNetz(bauer.buildOrThrow());
        }

        this.letzteSkalierung = skalierung;
        this.letzteDicke = dicke;
    }

    public boolean bereit()
    {
        // True only between a successful auffrischen and the next freigeben.
        return this.ring != null && this.kugel != null;
    }

    public GehaltenesNetz kugel()
    {
        return this.kugel;
    }

    /* Gecachte Bogennetze je Achse, Form und Farbe. LRU, damit der
     * Cache nicht unbegrenzt waechst. */
    private GehaltenesNetz bogen(Axis achse, float radius, float dicke, float startDeg, float sweepDeg, float r, float g, float b)
    {
        // The key stores raw float bits, so two requests share a mesh only when every value is
        // bit-identical; 0.0 versus -0.0 or a radius off by rounding makes a separate entry.
        BogenSchluessel schluessel = new BogenSchluessel(achse, radius, dicke, startDeg, sweepDeg, r, g, b);
        GehaltenesNetz netz = this.boegen.get(schluessel);

        // The get above already marked a hit as recently used in the access-ordered map.
        if (netz != null)
        {
            return netz;
        }

        try (ByteBufferBuilder speicher = new ByteBufferBuilder(262144))
        {
            BufferBuilder bauer = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

            // Built with an identity pose, so the mesh is in local units and the caller's pose is
            // applied as a matrix at draw time; the colour is baked into the vertices, which is
            // why it is part of the key.
            Draw.arc3D(bauer, new PoseStack(), achse, radius, dicke, r, g, b, startDeg, sweepDeg);

            netz = new GehaltenesNetz(bauer.buildOrThrow());
        }

        this.boegen.put(schluessel, netz);

        // Each call adds at most one entry, so removing the single oldest restores the bound; its
        // mesh is closed before removal so its resources are released.
        if (this.boegen.size() > BOGEN_CACHE_MAX)
        {
            Map.Entry<BogenSchluessel, GehaltenesNetz> aeltester = this.boegen.entrySet().iterator().next();

            aeltester.getValue().close();
            this.boegen.remove(aeltester.getKey());
        }

        return netz;
    }

    /**
     * Can be called more than once: nulled fields and the cleared map make a second call do
     * nothing.
     */
    public void freigeben()
    {
        if (this.ring != null)
        {
            this.ring.close();
            this.ring = null;
        }

        if (this.kugel != null)
        {
            this.kugel.close();
            this.kugel = null;
        }

        for (GehaltenesNetz netz : this.boegen.values())
        {
            netz.close();
        }

        this.boegen.clear();
    }

    /**
     * Gecachten Ring von +Y in die Achse drehen und zeichnen.
     */
    public void ringZeichnen(PoseStack stapel, Axis achse, float r, float g, float b, float a)
    {
        if (this.ring == null)
        {
            return;
        }

        stapel.pushPose();

        // The ring lies around +Y; a quarter turn about Z carries +Y to -X for the X ring, a
        // quarter turn about X carries +Y to +Z for the Z ring, and Y needs no turn.
        if (achse == Axis.X)
        {
            stapel.mulPose(com.mojang.math.Axis.ZP.rotation((float) Math.PI / 2));
        }

        if (achse == Axis.Z)
        {
            stapel.mulPose(com.mojang.math.Axis.XP.rotation((float) Math.PI / 2));
        }

        // Passing null as the pick target sends this ring to the visible targets even while
        // picking is active.
        zeichnen(this.ring, stapel, r, g, b, a, null);

        stapel.popPose();
    }

    /** Segment of a ring around the given axis. */
    public void abschnittZeichnen(PoseStack stapel, Axis achse, float radius, float dicke, float startDeg, float sweepDeg, float r, float g, float b)
    {
        // Boolean.getBoolean reads a JVM system property, so running with
        // -Dbbs.gizmo.immediateRings=true rebuilds the arc on every call with the caller's pose
        // baked into the vertices, bypassing the cache.
        if (Boolean.getBoolean("bbs.gizmo.immediateRings"))
        {
            try (ByteBufferBuilder speicher = new ByteBufferBuilder(4096))
            {
                BufferBuilder builder = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

                Draw.arc3D(builder, stapel, achse, radius, dicke, r, g, b, startDeg, sweepDeg);

                GpuTextureView ziel = PickZiel.aktiv();

                if (ziel == null)
                {
                    GizmoZug.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, true, true), builder.build(), RenderSystem.getModelViewMatrixCopy(), null);
                }
                else
                {
                    SofortZeichner.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, false, false, true), builder.build(), RenderSystem.getModelViewMatrixCopy(), null, null, ziel, null);
                }
            }

            return;
        }

        // Cached path: the mesh is local, so the pose goes into the model-view matrix instead of
        // into the vertices.
        GehaltenesNetz netz = this.bogen(achse, radius, dicke, startDeg, sweepDeg, r, g, b);
        Matrix4f modellAnsicht = modellAnsicht(stapel);
        GpuTextureView pickZiel = PickZiel.aktiv();

        // An active pick target takes priority over the visible targets and uses the same pipeline
        // arguments as GizmoAuswahl's handle pass.
        if (pickZiel != null)
        {
            netz.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, false, false, true), modellAnsicht, null, null, pickZiel, null, null);

            return;
        }

        GpuTextureView farbZiel = Zeichenziel.farbe();

        if (farbZiel == null)
        {
            netz.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, true, true), modellAnsicht, null, null, (RenderTarget) null, null);
        }
        else
        {
            netz.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, true, true), modellAnsicht, null, null, farbZiel, Zeichenziel.tiefe(), null);
        }
    }

    /**
     * Camera-facing variant of the cached ring: its +Y axis is turned
     * toward the camera before drawing.
     */
    public void billboardZeichnen(PoseStack stapel, float r, float g, float b, float a, float skalierung)
    {
        if (this.ring == null)
        {
            return;
        }

        stapel.pushPose();

        /* Kamerarichtung in den lokalen Raum bringen und die Ringachse
         * (+Y) darauf ausrichten, danach gleichmaessig skalieren. */
        Matrix4f matrix = stapel.last().pose();
        // The negated translation points from the gizmo back to the pose's origin; a pose with
        // translation (0, 0, -5) and no rotation gives (0, 0, 5).
        Vector3f zurKamera = matrix.getTranslation(new Vector3f()).negate();
        Matrix3f basis = matrix.get3x3(new Matrix3f());

        // The inverted rotation/scale part brings that direction into the gizmo's local axes; a
        // near-singular basis, such as a zero scale, is left uninverted because its inverse would
        // be undefined or huge.
        if (Math.abs(basis.determinant()) > 1e-8F)
        {
            basis.invert().transform(zurKamera);
        }

        // When the gizmo sits at the pose origin the direction is zero and the ring keeps its +Y
        // facing; otherwise +Y is turned onto it, so (0, 0, 5) normalises to (0, 0, 1) and the
        // ring faces +Z.
        if (zurKamera.lengthSquared() > 1e-8F)
        {
            zurKamera.normalize();
            stapel.mulPose(new Quaternionf().rotationTo(0, 1, 0, zurKamera.x, zurKamera.y, zurKamera.z));
        }

        stapel.scale(skalierung, skalierung, skalierung);
        // Unlike ringZeichnen, this passes the active pick target, so the billboard ring is drawn
        // into picking whenever a pick target is active.
        zeichnen(this.ring, stapel, r, g, b, a, PickZiel.aktiv());

        stapel.popPose();
    }

    /** Camera-facing ring taken from the arc cache. */
    public void billboardGecachtZeichnen(PoseStack stapel, float r, float g, float b, float a, float skalierung)
    {
        // Same facing steps as billboardZeichnen, but the mesh comes from the arc cache with its
        // colour baked in, only alpha is supplied at draw time, and there is no pick branch.
        stapel.pushPose();

        Matrix4f matrix = stapel.last().pose();
        Vector3f zurKamera = matrix.getTranslation(new Vector3f()).negate();
        Matrix3f basis = matrix.get3x3(new Matrix3f());

        if (Math.abs(basis.determinant()) > 1e-8F)
        {
            basis.invert().transform(zurKamera);
        }

        if (zurKamera.lengthSquared() > 1e-8F)
        {
            zurKamera.normalize();
            stapel.mulPose(new Quaternionf().rotationTo(0, 1, 0, zurKamera.x, zurKamera.y, zurKamera.z));
        }

        stapel.scale(skalierung, skalierung, skalierung);

        // Radius and width are recomputed from the settings each call to match auffrischen's ring;
        // a settings change yields a new cache key rather than a rebuild.
        float groesse = BBSSettings.axesScale.get();
        float radius = 0.22F * groesse;
        float dicke = 0.02F * groesse * BBSSettings.axesThickness.get();
        GehaltenesNetz netz = this.bogen(Axis.Y, radius, dicke, 0, 360, r, g, b);
        Matrix4f modellAnsicht = modellAnsicht(stapel);
        // Only the alpha component differs from 1, since the colour already sits in the vertices.
        Vector4f alpha = new Vector4f(1, 1, 1, a);
        GpuTextureView farbZiel = Zeichenziel.farbe();

        if (farbZiel == null)
        {
            netz.zeichnen(pipeline(), modellAnsicht, alpha, null, (RenderTarget) null, null);
        }
        else
        {
            netz.zeichnen(pipeline(), modellAnsicht, alpha, null, farbZiel, Zeichenziel.tiefe(), null);
        }

        stapel.popPose();
    }

    /**
     * Draws the sphere in a flat colour into the given target using the
     * given projection in orthographic mode.
     */
    public void kugelMaskeZeichnen(Matrix4f modellAnsicht, Matrix4f projektion, float r, float g, float b, float a, GpuTextureView farbZiel)
    {
        if (this.kugel == null)
        {
            return;
        }

        // The current projection is saved and then restored in finally, so the orthographic
        // override does not outlast this draw even if drawing throws.
        Projektion.sichern();
        Projektion.setzen(projektion, ProjectionType.ORTHOGRAPHIC);

        try
        {
            this.kugel.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, false, false), modellAnsicht, new Vector4f(r, g, b, a), null, farbZiel, null, null);
        }
        finally
        {
            Projektion.zurueck();
        }
    }

    public static Matrix4f modellAnsicht(PoseStack stapel)
    {
        // The model-view copy is multiplied by the pose on the right, so vertices get the pose
        // first and the global model-view after it.
        return new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(stapel.last().pose());
    }

    private static void zeichnen(GehaltenesNetz netz, PoseStack stapel, float r, float g, float b, float a, GpuTextureView farbZiel)
    {
        Matrix4f modellAnsicht = modellAnsicht(stapel);
        Vector4f farbe = new Vector4f(r, g, b, a);

        // A non-null farbZiel is the pick target and gets its own pipeline with no depth target;
        // otherwise Zeichenziel's colour and depth targets are used, or a null render target when
        // no colour target is set.
        if (farbZiel == null)
        {
            GpuTextureView sichtZiel = Zeichenziel.farbe();

            if (sichtZiel == null)
            {
                netz.zeichnen(pipeline(), modellAnsicht, farbe, null, (RenderTarget) null, null);
            }
            else
            {
                netz.zeichnen(pipeline(), modellAnsicht, farbe, null, sichtZiel, Zeichenziel.tiefe(), null);
            }
        }
        else
        {
            netz.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, false, false, false), modellAnsicht, farbe, null, farbZiel, null, null);
        }
    }

    private static RenderPipeline pipeline()
    {
        return FormPipelines.holen(PrimitiveTopology.TRIANGLES, true, true, false);
    }

    /**
     * Cache key holding the axis ordinal and raw float bits, so equals and hashCode compare exact
     * bit patterns.
     */
    private static final class BogenSchluessel
    {
        private final int achse;
        private final int radius;
        private final int dicke;
        private final int start;
        private final int sweep;
        private final int r;
        private final int g;
        private final int b;

        private BogenSchluessel(Axis achse, float radius, float dicke, float start, float sweep, float r, float g, float b)
        {
            this.achse = achse.ordinal();
            this.radius = Float.floatToRawIntBits(radius);
            this.dicke = Float.floatToRawIntBits(dicke);
            this.start = Float.floatToRawIntBits(start);
            this.sweep = Float.floatToRawIntBits(sweep);
            this.r = Float.floatToRawIntBits(r);
            this.g = Float.floatToRawIntBits(g);
            this.b = Float.floatToRawIntBits(b);
        }

        @Override
        public boolean equals(Object object)
        {
            if (object instanceof BogenSchluessel other)
            {
                return this.achse == other.achse
                    && this.radius == other.radius
                    && this.dicke == other.dicke
                    && this.start == other.start
                    && this.sweep == other.sweep
                    && this.r == other.r
                    && this.g == other.g
                    && this.b == other.b;
            }

            return false;
        }

        @Override
        public int hashCode()
        {
            // The usual 31-multiplier combination over the same eight fields that equals compares
            // keeps hashCode consistent with equals.
            int result = this.achse;
            result = 31 * result + this.radius;
            result = 31 * result + this.dicke;
            result = 31 * result + this.start;
            result = 31 * result + this.sweep;
            result = 31 * result + this.r;
            result = 31 * result + this.g;
            return 31 * result + this.b;
        }
    }
}

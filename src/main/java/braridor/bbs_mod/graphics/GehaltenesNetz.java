/*
 * Uploads the vertices and optional indices of a MeshData to GPU memory, then draws them with a
 * caller-chosen RenderPipeline into colour and depth targets. Construction consumes and closes the
 * MeshData and keeps only its DrawState for counts, format and index type; kurzlebig puts the
 * vertices in the encoder's transient memory instead of an owned buffer. zeichnen resolves the
 * targets, checks that the pipeline's vertex bindings fit the mesh, writes the transform uniform,
 * reuses a pass from Sammelpass or opens and closes its own, and issues one indexed draw. close
 * frees the owned buffers and drops the vertex slice.
 */
package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Haelt die Ecken (und gegebenenfalls die Indizes) eines MeshData auf der GPU
 * und zeichnet sie mit einer Pipeline, deren einzige Eckenbindung zum Format
 * des Netzes passen muss.
 */
public class GehaltenesNetz implements AutoCloseable
{
    /* Dauerhaft: eigener Eckenpuffer. Kurzlebig: nur ein Ausschnitt im
     * Uebergangsspeicher, dann bleibt ecken null. */
    private GpuBuffer ecken;
    /**
     * Set on both construction paths; close clears it, after which zeichnen takes the empty
     * branch.
     */
    private GpuBufferSlice eckenAnsicht;

    /**
     * Null when the MeshData had no index buffer; zeichnen then falls back to the sequential index
     * buffer.
     */
    private GpuBuffer eigeneIndizes;

    /**
     * Outlives the closed MeshData and supplies vertex and index counts, vertex format, topology
     * and index type.
     */
    private final MeshData.DrawState zustand;

    public GehaltenesNetz(MeshData netz)
    {
        // The public constructor always takes the owned-buffer path.
        this(netz, false);
    }

    /**
     * Laedt die Ecken nur in den Uebergangsspeicher statt in einen eigenen
     * Puffer.
     */
    public static GehaltenesNetz kurzlebig(MeshData netz)
    {
        // On this path ecken stays null, so close has no vertex buffer to free.
        return new GehaltenesNetz(netz, true);
    }

    private GehaltenesNetz(MeshData netz, boolean kurzlebig)
    {
        /* Das uebergebene Netz wird nach dem Hochladen geschlossen. */
        try (MeshData zuSchliessen = netz)
        {
            // Read inside the try so it is taken before the mesh is closed.
            this.zustand = zuSchliessen.drawState();

            if (kurzlebig)
            {
                // The returned slice is the only handle kept; no buffer is owned here.
                this.eckenAnsicht = RenderSystem.getDevice().createCommandEncoder().transientMemory().uploadGpu(zuSchliessen.vertexBuffer(), 16L, 32);
            }
            else
            {
                // Owned buffer, sliced whole so both paths give zeichnen a GpuBufferSlice.
                this.ecken = RenderSystem.getDevice().createBuffer(() -> "bbs-gehaltene-ecken", 32, zuSchliessen.vertexBuffer());
                this.eckenAnsicht = this.ecken.slice();
            }

            ByteBuffer indizes = zuSchliessen.indexBuffer();

            // Meshes without their own indices keep eigeneIndizes null.
            if (indizes != null)
            {
                this.eigeneIndizes = RenderSystem.getDevice().createBuffer(() -> "bbs-gehaltene-indizes", 64, indizes);
            }
        }
    }

    public int eckenZahl()
    {
        return this.zustand.vertexCount();
    }

    public void zeichnen(RenderPipeline pipeline, Matrix4f modelView, Vector4f farbe, TextureSetup textur, RenderTarget ziel, Consumer<RenderPass> zusatz)
    {
        // With a null ziel, null views are passed on, so the other overload chooses between the
        // output override and the main target.
        RenderTarget echtes = ziel != null ? ziel : Minecraft.getInstance().gameRenderer.mainRenderTarget();

        this.zeichnen(pipeline, modelView, farbe, textur, ziel == null ? null : echtes.getColorTextureView(), ziel == null ? null : echtes.getDepthTextureView(), zusatz);
    }

    /**
     * Zeichnet das Netz in die angegebenen Ziele; ohne Farbziel wird die
     * Ausgabe-Ueberschreibung oder das Hauptziel benutzt. Ein offener
     * Sammelpass wird mitbenutzt, sonst wird ein eigener Durchgang geoeffnet
     * und wieder geschlossen.
     */
    public void zeichnen(RenderPipeline pipeline, Matrix4f modelView, Vector4f farbe, TextureSetup textur, GpuTextureView farbZiel, GpuTextureView tiefenZiel, Consumer<RenderPass> zusatz)
    {
        if (farbZiel == null)
        {
            RenderTarget ziel = Minecraft.getInstance().gameRenderer.mainRenderTarget();

            // Colour and depth come from the same source: when a colour override is set, the depth
            // override is taken with it even if that one is null.
            farbZiel = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : ziel.getColorTextureView();
            tiefenZiel = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputDepthTextureOverride : ziel.getDepthTextureView();
        }

        // A closed mesh or one with no vertices draws nothing and, with measuring on, counts
        // "netz.leer".
        if (this.eckenAnsicht == null || this.zustand.vertexCount() <= 0)
        {
            this.messen("leer", pipeline);

            return;
        }

        this.messen("kommt-an", pipeline);

        // Runs before any pass is opened or uniform written, so a mismatched pipeline throws
        // without leaving a pass half set up.
        this.bindungPruefen(pipeline);

        /* Ohne eigene Indizes wird der geteilte fortlaufende Indexpuffer benutzt. */
        GpuBuffer indizes;
        IndexType indexTyp;

        if (this.eigeneIndizes != null)
        {
            indizes = this.eigeneIndizes;
            indexTyp = this.zustand.indexType();
        }
        else
        {
            // The sequential buffer is chosen by the mesh's primitive topology and sized for its
            // index count; the index type then comes from that buffer, not from the DrawState.
            RenderSystem.AutoStorageIndexBuffer folge = RenderSystem.getSequentialBuffer(this.zustand.primitiveTopology());

            indizes = folge.getBuffer(this.zustand.indexCount());
            indexTyp = folge.type();
        }

        // A null colour becomes opaque white (1,1,1,1).
        GpuBufferSlice transformationen = RenderSystem.getDynamicUniforms().writeTransform(modelView, farbe == null ? new Vector4f(1, 1, 1, 1) : farbe);

        // The active area and the target's level-0 width and height go to
        // Zeichenbereich.begrenztAuf; a null result is handled when the pass is opened.
        RenderPass.RenderArea bereich = Zeichenbereich.begrenztAuf(Zeichenbereich.aktiv(), farbZiel.getWidth(0), farbZiel.getHeight(0));
        // A non-null pass returned here is used as is and never closed by this method.
        RenderPass geteilt = Sammelpass.holen(farbZiel, tiefenZiel, bereich);
        RenderPass durchgang;

        if (geteilt != null)
        {
            durchgang = geteilt;
        }
        else if (tiefenZiel == null)
        {
            durchgang = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "bbs-gehalten", farbZiel, Optional.empty());
        }
        else if (bereich == null)
        {
            durchgang = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "bbs-gehalten", farbZiel, Optional.empty(), tiefenZiel, OptionalDouble.empty());
        }
        else
        {
            durchgang = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "bbs-gehalten", farbZiel, Optional.empty(), tiefenZiel, OptionalDouble.empty(), bereich);
        }

        try
        {
            // Order matters: the pipeline is set first, then the default uniforms, then
            // DynamicTransforms with this mesh's transform.
            durchgang.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(durchgang);
            durchgang.setUniform("DynamicTransforms", transformationen);

            if (textur != null)
            {
                // Each sampler is bound only when its texture view is present.
                bindeWennDa(durchgang, "Sampler0", textur.texure0(), textur.sampler0());
                bindeWennDa(durchgang, "Sampler1", textur.texure1(), textur.sampler1());
                bindeWennDa(durchgang, "Sampler2", textur.texure2(), textur.sampler2());
            }

            if (zusatz != null)
            {
                // Runs after the standard bindings and before the draw, so the caller can add or
                // replace uniforms and textures.
                zusatz.accept(durchgang);
            }

            // Slot 0 is the single binding bindungPruefen has checked.
            durchgang.setVertexBuffer(0, this.eckenAnsicht);
            durchgang.setIndexBuffer(indizes, indexTyp);
            // One instance over the mesh's full index count, starting at index 0 and vertex 0.
            durchgang.drawIndexed(this.zustand.indexCount(), 1, 0, 0, 0);

            this.messen("gezeichnet", pipeline);
        }
        finally
        {
            /* Ein geteilter Sammelpass gehoert nicht uns und bleibt offen. */
            if (geteilt == null)
            {
                // Only a pass opened by this method is closed here, even when the draw throws.
                durchgang.close();
            }
        }
    }

    /**
     * Zaehlt den Zeichenweg mit, wenn der Messpunkt eingeschaltet ist.
     */
    private void messen(String was, RenderPipeline pipeline)
    {
        if (!Messpunkt.istAn())
        {
            return;
        }

        // The key is "netz." plus the stage, e.g. "netz.gezeichnet", and the detail names the
        // pipeline location, the vertex count and up to three calling methods from
        // Messpunkt.rufer.
        Messpunkt.zaehle("netz." + was, (pipeline == null ? "ohne" : String.valueOf(pipeline.getLocation())) + " vertex=" + (this.zustand == null ? -1 : this.zustand.vertexCount()) + " von " + Messpunkt.rufer(3));
    }

    /**
     * Prueft, dass die Pipeline genau einen Eckenpuffer auf Bindung 0 erwartet
     * und dessen Eckengroesse der des Netzes entspricht.
     */
    private void bindungPruefen(RenderPipeline pipeline)
    {
        VertexFormat[] bindungen = pipeline.getVertexFormatBindings();
        int belegt = 0;

        // Counts the non-null bindings; a pipeline with bindings [format, null] gives belegt = 1.
        for (VertexFormat format : bindungen)
        {
            if (format != null)
            {
                belegt += 1;
            }
        }

        // Exactly one binding is allowed, and it must be in slot 0, because the mesh's interleaved
        // vertices are bound to slot 0 only.
        if (belegt != 1 || bindungen[0] == null)
        {
            throw new IllegalStateException("Pipeline " + pipeline.getLocation() + " erwartet " + belegt + " getrennte Eckenpuffer (Bindung 0 " + (bindungen[0] == null ? "LEER" : "belegt") + "), diese Klasse kann aber nur EINEN verschraenkten auf Nummer 0 binden. Fuer den Sofortweg die verschraenkte Pipeline-Familie waehlen (ModelVAOPipeline.waehlenVerschraenkt), nicht die des VAO-Wegs.");
        }

        int erwartet = bindungen[0].getVertexSize();
        int geliefert = this.zustand.format().getVertexSize();

        // Example: a pipeline expecting 32 bytes per vertex against a mesh format of 28 bytes
        // throws here instead of drawing.
        if (erwartet != geliefert)
        {
            throw new IllegalStateException("Pipeline " + pipeline.getLocation() + " erwartet " + erwartet + " Byte je Ecke, das Netz liefert aber " + geliefert + " (" + this.zustand.format() + "). Der Shader wuerde " + geliefert + "/" + erwartet + "-mal so weit lesen, wie der Puffer reicht.");
        }
    }

    /**
     * Bindet die Textur nur, wenn eine Ansicht vorhanden ist.
     */
    private static void bindeWennDa(RenderPass durchgang, String name, GpuTextureView ansicht, GpuSampler abtaster)
    {
        if (ansicht != null)
        {
            durchgang.bindTexture(name, ansicht, abtaster);
        }
    }

    @Override
    public void close()
    {
        // The slice is cleared first so a closed object takes the empty branch in zeichnen; for a
        // kurzlebig mesh this is all close does to the vertices.
        this.eckenAnsicht = null;

        if (this.ecken != null)
        {
            this.ecken.close();
            this.ecken = null;
        }

        if (this.eigeneIndizes != null)
        {
            this.eigeneIndizes.close();
            this.eigeneIndizes = null;
        }
    }
}

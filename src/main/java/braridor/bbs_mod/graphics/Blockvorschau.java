package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Sofort gezeichnete Blockvorschau: loest einen {@link BlockState} ueber {@link Blockmodell} auf und zeichnet
 * seine Vierecke mit der Pipeline seiner Ebene, auf das aktuelle {@link Zeichenziel} falls vorhanden.
 */
public final class Blockvorschau
{
    /**
     * Vertex memory reused across calls. It is created on the first draw.
     */
    private static ByteBufferBuilder speicher;

    /**
     * Zeichnet {@code block} mit {@code modelView} und {@code farbe}; {@code licht}/{@code overlay} gehen an die
     * Vierecke. {@code true} nur, wenn tatsaechlich gezeichnet wurde.
     */
    public static boolean zeichnen(BlockState block, PoseStack stapel, Matrix4f modelView, Vector4f farbe, int licht, int overlay)
    {
        if (block == null || !RenderSystem.isOnRenderThread())
        {
            return false;
        }

        // This resolves the block into the preview state. viereckeAusZustand below draws from that
        // state, so this call has to come first.
        RenderType ebene = Blockmodell.ebeneFuer(block);

        Messpunkt.zaehle("blockvorschau", ebene == null ? "keine ebene" : ("ebene=" + ebene));
        if (ebene == null)
        {
            return false;
        }

        if (speicher == null)
        {
            speicher = new ByteBufferBuilder(4096);
        }

        /* Topologie und Vertexformat kommen von der Ebene selbst */
        BufferBuilder bauer = SofortZeichner.beginnen(speicher, ebene.primitiveTopology(), ebene.format());

        if (!Blockmodell.viereckeAusZustand(stapel.last(), bauer, licht, overlay))
        {
            Messpunkt.zaehle("blockvorschau", "keine vierecke");

            // The begun buffer is finished even without quads, so the shared speicher isn't left
            // mid-build for the next call.
            bauer.build();

            return false;
        }
        MeshData netz = bauer.build();
        Messpunkt.zaehle("blockvorschau.netz", netz == null ? "leer" : (netz.drawState().vertexCount() + " ecken"));
        // build returns null when no vertices were written.
        if (netz == null)
        {
            return false;
        }

        GpuTextureView zielFarbe = Zeichenziel.farbe();
        GpuTextureView zielTiefe = Zeichenziel.tiefe();
        RenderPipeline pipeline = ebene.pipeline();
        // Saved here and restored in the finally block, because UiLicht.setzen replaces the shader
        // lights.
        GpuBufferSlice gesichertesLicht = RenderSystem.getShaderLights();

        /* Spalten der Normalenmatrix normieren, damit eine Skalierung die Lichtrichtung nicht verfaelscht */
        Matrix3f ansicht = new Matrix3f(stapel.last().normal());
        Vector3f spalte = new Vector3f();

        for (int i = 0; i < 3; i++)
        {
            ansicht.getColumn(i, spalte);
            // Zero-length columns are skipped to avoid dividing by zero. A column scaled by 2,
            // e.g. (2,0,0), becomes (1,0,0).
            if (spalte.lengthSquared() > 1e-12F)
            {
                ansicht.setColumn(i, spalte.normalize());
            }
        }

        UiLicht.ansicht(ansicht);
        UiLicht.setzen();
        /* Die vorherigen Shaderlichter werden im finally wiederhergestellt */
        try
        {
            // Draws into the active Zeichenziel when one exists, otherwise through the default
            // overload.
            if (zielFarbe != null)
            {
                SofortZeichner.zeichnen(pipeline, netz, modelView, farbe, blockAtlas(), zielFarbe, zielTiefe);
            }
            else
            {
                SofortZeichner.zeichnen(pipeline, netz, modelView, farbe, blockAtlas());
            }
        }
        finally
        {
            RenderSystem.setShaderLights(gesichertesLicht);
            UiLicht.ansichtLoeschen();
        }
        return true;
    }

    /** Texturen fuer die Blockebene: Blockatlas, Overlay-Textur und Lightmap. */
    private static TextureSetup blockAtlas()
    {
        Minecraft mc = Minecraft.getInstance();
        AbstractTexture textur = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        // A nearest-filtered, clamped sampler is used for both the overlay texture and the
        // lightmap.
        GpuSampler abtaster = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        return new TextureSetup(textur.getTextureView(), mc.gameRenderer.overlayTexture().getTextureView(), mc.gameRenderer.lightmap(), textur.getSampler(), abtaster, abtaster);
    }
    private Blockvorschau()
    {}
}

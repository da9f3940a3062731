package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import braridor.bbs_mod.graphics.texture.Texture;

import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Zeichnet ein einmal gebautes Netz sofort und gibt es danach frei.
 */
public final class SofortZeichner
{
    /** Beginnt ein neues Netz im gegebenen Speicher. */
    public static BufferBuilder beginnen(ByteBufferBuilder speicher, PrimitiveTopology topologie, VertexFormat format)
    {
        // The builder writes into the caller's storage; the caller keeps ownership of it.
        return new BufferBuilder(speicher, topologie, format);
    }

    /** Zeichnet ein fertig gebautes Netz auf das Standardziel. */
    public static void zeichnen(RenderPipeline pipeline, MeshData netz, Matrix4f modelView, Vector4f farbe, TextureSetup textur)
    {
        zeichnen(pipeline, netz, modelView, farbe, textur, null);
    }

    /** Mit eigenem Ziel, wenn das Bild auf eine Textur statt auf den Schirm soll. */
    public static void zeichnen(RenderPipeline pipeline, MeshData netz, Matrix4f modelView, Vector4f farbe, TextureSetup textur, RenderTarget ziel)
    {
        // A null mesh is skipped silently rather than failing.
        if (netz == null)
        {
            return;
        }

        // Das Netz wird nach dem Zeichnen freigegeben.
        try (GehaltenesNetz kurzlebig = GehaltenesNetz.kurzlebig(netz))
        {
            // A null target selects the default target, as the two-target overload without an
            // explicit target implies.
            kurzlebig.zeichnen(pipeline, modelView, farbe, textur, ziel, null);
        }
    }

    /** Mit ausdruecklichem Farb- und Tiefenziel. */
    public static void zeichnen(RenderPipeline pipeline, MeshData netz, Matrix4f modelView, Vector4f farbe, TextureSetup textur, GpuTextureView farbZiel, GpuTextureView tiefenZiel)
    {
        if (netz == null)
        {
            return;
        }

        try (GehaltenesNetz kurzlebig = GehaltenesNetz.kurzlebig(netz))
        {
            kurzlebig.zeichnen(pipeline, modelView, farbe, textur, farbZiel, tiefenZiel, null);
        }
    }

    /** Texturaufbau wie bei Entities: die Textur samt Lightmap. */
    public static TextureSetup entityTextur(Texture textur)
    {
        // The lightmap is included, so this setup only suits pipelines that sample it.
        return TextureSetup.singleTextureWithLightmap(textur.view(), textur.sampler());
    }

    private SofortZeichner()
    {}
}

package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import braridor.bbs_mod.client.BBSPipelines;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.sonden.Sonden;

import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * Bildfilter als Vollbild-Viereck: eine Pipeline aus {@link BBSPipelines} liest eine (oder zwei) Texturen und
 * schreibt in eine Zieltextur. Die Parameter liegen im Uniform-Block {@code FilterInfo}.
 */
public final class Bildfilter
{
    /**
     * Three 16-byte rows: four ints (the fourth is padding), RGBA as four floats, then two floats
     * plus two padding floats, for 3 × 16 = 48 bytes. The shader block layout depends on this
     * order.
     */
    private static final int BLOCK_GROESSE = 48;

    /**
     * Created on the first schreibeBlock call and reused by all filters. Every call overwrites it
     * before drawing, so it only ever holds the last call's parameters.
     */
    private static GpuBuffer block;

    /**
     * Hebt in {@code quelle} die Pixel der {@code kennung} in {@code farbe} hervor und schreibt das Ergebnis
     * in {@code ziel}.
     */
    public static void kennungHervorheben(Texture quelle, Texture ziel, int kennung, int farbe)
    {
        schreibeBlock(kennung, 0, 0, farbe, 0F, 0F);
        // The target is cleared to transparent first, so pixels the pipeline leaves untouched
        // don't keep an earlier result.
        loeschen(ziel);
        lauf(BBSPipelines.getPickerPreview(), quelle, null, ziel.view());
    }

    /**
     * Zeichnet einen Umriss der Breite {@code breite} in {@code farbe} um die Pixel im Bereich
     * {@code abIndex} bis {@code bisIndex}; {@code schrittX}/{@code schrittY} ist die Pixelschrittweite.
     */
    public static void umrissZeichnen(Texture quelle, Texture ziel, int abIndex, int bisIndex, int farbe, int breite, float schrittX, float schrittY)
    {
        schreibeBlock(abIndex, breite, bisIndex, farbe, schrittX, schrittY);
        loeschen(ziel);
        lauf(BBSPipelines.getReplayOutline(), quelle, null, ziel.view());
    }

    /**
     * Filtert {@code quelle} zusammen mit {@code atlas} (Groesse {@code breite}×{@code hoehe}) nach {@code ziel};
     * {@code radieren} schaltet den Filter in den Radiermodus.
     */
    public static void pixelnRadieren(Texture quelle, Texture atlas, Texture ziel, float breite, float hoehe, int kantenlaenge, boolean radieren)
    {
        // The edge length goes in the second int slot, the erase flag as 1/0 in the third, and the
        // width/height in the two float slots. The color slot stays zero.
        schreibeBlock(0, kantenlaenge, radieren ? 1 : 0, 0, breite, hoehe);
        loeschen(ziel);
        lauf(BBSPipelines.getMultilink(), quelle, atlas, ziel.view());
    }

    private static void loeschen(Texture ziel)
    {
        RenderSystem.getDevice().createCommandEncoder().clearColorTexture(ziel.gpu(), new Vector4f(0F, 0F, 0F, 0F));
    }

    /**
     * Sichert die Projektion, zeichnet ein Vollbild-Viereck mit {@code pipeline} auf {@code ziel} und stellt
     * die Projektion im {@code finally} wieder her.
     */
    private static void lauf(RenderPipeline pipeline, Texture quelle, Texture zweite, GpuTextureView ziel)
    {
        Projektion.sichern();
        // A unit orthographic projection makes the 0..1 quad cover the whole target. The previous
        // projection is restored in the finally block even if drawing throws.
        Projektion.setzenFlach(new Matrix4f().setOrtho(0F, 1F, 0F, 1F, -1F, 1F));

        try (ByteBufferBuilder speicher = new ByteBufferBuilder(512))
        {
            BufferBuilder bauer = SofortZeichner.beginnen(speicher, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX);

            bauer.addVertex(0F, 0F, 0F).setUv(0F, 0F);
            bauer.addVertex(0F, 1F, 0F).setUv(0F, 1F);
            bauer.addVertex(1F, 1F, 0F).setUv(1F, 1F);
            bauer.addVertex(1F, 0F, 0F).setUv(1F, 0F);

            Sonden.gpu.vorZeichnen("Bildfilter.lauf/umriss", 0, 0, 0, 4, 1);

            try (GehaltenesNetz netz = new GehaltenesNetz(bauer.buildOrThrow()))
            {
                netz.zeichnen(pipeline, new Matrix4f(), null,
                    zweite == null
                        ? TextureSetup.singleTexture(quelle.view(), quelle.sampler())
                        : TextureSetup.doubleTexture(quelle.view(), quelle.sampler(), zweite.view(), zweite.sampler()),
                    ziel, null,
                    durchgang -> durchgang.setUniform("FilterInfo", block)
                );
            }
        }
        finally
        {
            Projektion.zurueck();
        }
    }

    /* Layout des Blocks: drei Ganzzahlen + Fuellung, Farbe als RGBA, zwei Masse + Fuellung */
    private static void schreibeBlock(int erster, int zweiter, int dritter, int farbe, float masseX, float masseY)
    {
        if (block == null)
        {
            block = RenderSystem.getDevice().createBuffer(() -> "bbs-bildfilter-block", 8 | 128, BLOCK_GROESSE);
        }

        ByteBuffer rohbuffer = MemoryUtil.memAlloc(BLOCK_GROESSE).order(ByteOrder.nativeOrder());

        try
        {
            rohbuffer.putInt(erster).putInt(zweiter).putInt(dritter).putInt(0);

            // Unpacks an ARGB int but stores RGBA. For example, 0x80FF0000 gives r=1, g=0, b=0,
            // a=128/255≈0.502.
            rohbuffer.putFloat(((farbe >> 16) & 0xFF) / 255F);
            rohbuffer.putFloat(((farbe >> 8) & 0xFF) / 255F);
            rohbuffer.putFloat((farbe & 0xFF) / 255F);
            rohbuffer.putFloat(((farbe >>> 24) & 0xFF) / 255F);

            rohbuffer.putFloat(masseX).putFloat(masseY).putFloat(0F).putFloat(0F);

            // Flipping limits the written range to the 48 bytes put above, starting at position 0.
            rohbuffer.flip();

            RenderSystem.getDevice().createCommandEncoder().writeToBuffer(block.slice(), rohbuffer);
        }
        finally
        {
            // memAlloc memory is off-heap and not garbage-collected. It is freed here even when
            // the write throws.
            MemoryUtil.memFree(rohbuffer);
        }
    }

    private Bildfilter()
    {
    }
}

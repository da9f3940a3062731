/*
 * Renders textured shapes and text into the pick target so that a form can be identified by the
 * colour it writes. Pipelines are built on first request for each primitive topology and then
 * cached. color packs a pick index and an alpha into ARGB. text recolours a glyph sequence with
 * that value and collects the glyph quads into one buffer per glyph texture. After all glyphs are
 * visited, it draws each buffer once into the pick target and its depth buffer, and the byte
 * buffers are closed in a finally block even if drawing throws.
 */
package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;

import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.graphics.SofortZeichner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/* Picking fuer texturierte Formen: eigene Pipelines (je Topologie), die Textur
 * und UVs auswerten und die Pickkennung als Farbe schreiben. */
public final class TexturedFormPicking
{
    /**
     * Filled lazily by pipeline. Later requests for the same topology return the same pipeline
     * object.
     */
    private static final Map<PrimitiveTopology, RenderPipeline> PIPELINES = new EnumMap<>(PrimitiveTopology.class);

    private TexturedFormPicking()
    {}

    public static RenderPipeline pipeline(PrimitiveTopology topology)
    {
        // The location includes the lower-cased topology name, so each topology gets its own id,
        // e.g. QUADS gives pick_texture_quads. The depth test passes on greater or equal and
        // writes depth. Culling is off, so back-facing triangles are pickable too.
        return PIPELINES.computeIfAbsent(topology, key -> RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/pick_texture_" + key.name().toLowerCase(Locale.ROOT)))
            .withVertexShader(Identifier.fromNamespaceAndPath("bbs", "core/pick_texture"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("bbs", "core/pick_texture"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(key)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .withCull(false)
            .build());
    }

    /* Kodiert eine 24-Bit-Pickkennung mit der uebergebenen Deckkraft als ARGB-Farbe.
     * Das unterste Byte der Kennung wird Rot, das oberste Blau */
    public static int color(int index, int alpha)
    {
        // Example: index 0x123456 with alpha 0xFF gives 0xFF563412. 0x56 moves to red, 0x34 stays
        // in green and 0x12 moves to blue. Only the low 8 bits of alpha survive the shift, and
        // index bits above 24 are dropped.
        return (alpha << 24) | ((index & 0xFF) << 16) | (index & 0xFF00) | ((index >> 16) & 0xFF);
    }

    /* Zeichnet den Text mit der Pickfarbe in das Pickziel, gruppiert nach Glyphentextur */
    public static void text(FormRenderingContext context, FormattedCharSequence sequence, float x, float y, int visibleColor)
    {
        /* Die Deckkraft wird von der sichtbaren Farbe uebernommen */
        int encoded = color(context.getPickingIndex(), visibleColor >>> 24);

        /* Jeder Stil bekommt die kodierte Farbe, damit eigene Textfarben sie nicht ueberschreiben */
        FormattedCharSequence picking = sink -> sequence.accept((index, style, point) -> sink.accept(index, style.withColor(encoded & 0xFFFFFF), point));

        // memory keeps every allocated byte buffer so the finally block can close it. Both maps
        // compare texture views by identity, so each view instance gets its own batch.
        Map<GpuTextureView, ByteBufferBuilder> memory = new IdentityHashMap<>();
        Map<GpuTextureView, BufferBuilder> batches = new IdentityHashMap<>();

        try
        {
            // The visitor receives one renderable per glyph of the recoloured sequence laid out at
            // x, y.
            Minecraft.getInstance().font.prepareText(picking, x, y, encoded, false, false, 0).visit(new Font.GlyphVisitor()
            {
                @Override
                public void acceptRenderable(TextRenderable glyph)
                {
                    /* Ein Puffer je Glyphentextur */
                    GpuTextureView texture = glyph.textureView();
                    // The first glyph on a texture allocates a 4096-byte buffer and starts a quad
                    // builder. Later glyphs on the same texture append to that builder.
                    BufferBuilder builder = batches.computeIfAbsent(texture, key ->
                    {
                        ByteBufferBuilder buffer = new ByteBufferBuilder(4096);

                        memory.put(key, buffer);

                        return SofortZeichner.beginnen(buffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
                    });

                    // Glyph vertices are transformed by the current pose of the form's matrix
                    // stack.
                    glyph.render(context.stack.last().pose(), builder, 0xF000F0, false);
                }
            });

            /* Ohne Filterung und mit Randklemmung, damit die Pickfarben unverfaelscht bleiben */
            for (Map.Entry<GpuTextureView, BufferBuilder> entry : batches.entrySet())
            {
                TextureSetup texture = TextureSetup.singleTexture(entry.getKey(), RenderSystem.getSamplerCache().getSampler(AddressMode.CLAMP_TO_EDGE, AddressMode.CLAMP_TO_EDGE, FilterMode.NEAREST, FilterMode.NEAREST, false));

                // Each batch is built and drawn exactly once, after visiting has finished, using
                // the model-view matrix, into the pick target and its depth buffer.
                SofortZeichner.zeichnen(pipeline(PrimitiveTopology.QUADS), entry.getValue().build(), new Matrix4f(RenderSystem.getModelViewMatrixCopy()), null, texture, PickZiel.pflicht(), PickZiel.tiefe());
            }
        }
        finally
        {
            // Runs whether or not a draw failed, so no buffer is left open. It also covers buffers
            // whose batch was never drawn.
            for (ByteBufferBuilder buffer : memory.values())
            {
                buffer.close();
            }
        }
    }
}

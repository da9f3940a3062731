/*
 * Builds render pipelines for custom drawing and caches them: colored or textured shapes, lines,
 * overlays drawn only behind existing geometry, and a wall that writes depth only. Each public
 * entry point turns its arguments into a string key in one shared static map and builds the
 * pipeline through computeIfAbsent, so repeated calls with equal arguments return the same
 * instance. The general path runs from the position_color shortcut to the format-taking holen and
 * then to bauen. bauen turns the three flags into cull, depth and blend settings.
 */
package braridor.bbs_mod.client;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Fabrikzeug zum Erzeugen von {@link RenderPipeline} Instanzen für eigene Zeichnungen.
 * Erzeugte Pipelines werden nach ihrem Schlüssel zwischengespeichert.
 */
public final class FormPipelines
{
    /**
     * Shared by every entry point, each using its own key shape. Nothing here removes entries, so
     * each distinct key is built once and kept for the rest of the run.
     */
    private static final Map<String, RenderPipeline> ZWISCHENSPEICHER = new HashMap<>();

    /**
     * Standard-Farbform: Position+Farbe, Topologie des Aufrufers, Mischen wahlweise,
     * Tiefentest wahlweise, Culling wahlweise.
     */
    public static RenderPipeline holen(PrimitiveTopology topologie, boolean mischen, boolean tiefePruefen, boolean culling)
    {
        // The name "position_color" contains no "tex", so bauen adds no sampler layout for this
        // shortcut.
        return holen(DefaultVertexFormat.POSITION_COLOR, "position_color", topologie, mischen, tiefePruefen, culling);
    }

    /**
     * Linien mit Vanillas {@code LINES_SNIPPET}, Tiefentest wahlweise, ohne Tiefe zu schreiben.
     */
    public static RenderPipeline linien(boolean tiefePruefen)
    {
        // With depth testing on, this uses the same GREATER_THAN_OR_EQUAL comparison as bauen;
        // with it off, everything passes. Depth is never written in either case. For example,
        // linien(false) caches under "vanilla_lines|false" at location
        // bbs:pipeline/lines_no_depth.
        return ZWISCHENSPEICHER.computeIfAbsent("vanilla_lines|" + tiefePruefen, (s) -> RenderPipeline.builder(RenderPipelines.LINES_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/lines" + (tiefePruefen ? "" : "_no_depth")))
            .withDepthStencilState(new DepthStencilState(tiefePruefen ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.ALWAYS_PASS, false))
            .build()
        );
    }

    public static RenderPipeline holen(VertexFormat format, String shader, PrimitiveTopology topologie, boolean mischen, boolean tiefePruefen, boolean culling)
    {
        // The key covers the shader name, topology and the three flags, e.g.
        // "position_color|<topology>|true|false|true". The vertex format is only read when the
        // pipeline is first built.
        String schluessel = shader + "|" + topologie + "|" + mischen + "|" + tiefePruefen + "|" + culling;

        return ZWISCHENSPEICHER.computeIfAbsent(schluessel, (s) -> bauen(format, shader, topologie, mischen, tiefePruefen, culling));
    }

    private static RenderPipeline bauen(VertexFormat format, String shader, PrimitiveTopology topologie, boolean mischen, boolean tiefePruefen, boolean culling)
    {
        // Suffixes appear only for non-default choices. position_color with TRIANGLES, blending
        // on, depth off and culling on gives "position_color_triangles_blend_no_depth".
        String name = shader + "_" + topologie.name().toLowerCase()
            + (mischen ? "_blend" : "")
            + (tiefePruefen ? "" : "_no_depth")
            + (culling ? "" : "_no_cull");
        // Both shader stages load from the same identifier in the default (minecraft) namespace,
        // core/<shader>.
        Identifier datei = Identifier.withDefaultNamespace("core/" + shader);

        RenderPipeline.Builder bauer = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/" + name))
            .withVertexShader(datei)
            .withFragmentShader(datei)
            .withVertexBinding(0, format)
            .withPrimitiveTopology(topologie)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withCull(culling);

        /* Texturierte Shader brauchen zusätzlich den Sampler */
        if (shader.contains("tex"))
        {
            // This is a substring test, so any shader name containing "tex", such as
            // "position_tex_color", gets the SAMPLER0 layout as well.
            bauer.withBindGroupLayout(BindGroupLayouts.SAMPLER0);
        }

        // Depth-tested pipelines also write depth. Untested ones pass every fragment and leave the
        // depth buffer unchanged, so they never hide later draws.
        bauer.withDepthStencilState(tiefePruefen
            ? new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true)
            : new DepthStencilState(CompareOp.ALWAYS_PASS, false)
        );

        bauer.withColorTargetState(mischen
            ? new ColorTargetState(BlendFunction.TRANSLUCENT)
            : ColorTargetState.DEFAULT
        );

        return bauer.build();
    }

    /**
     * Farbig, ohne Culling, gemischt – zeichnet nur, wo der Tiefentest
     * {@code LESS_THAN} besteht, und schreibt keine Tiefe.
     */
    public static RenderPipeline hinterGeometrie(PrimitiveTopology topologie)
    {
        // LESS_THAN is the exact opposite of the GREATER_THAN_OR_EQUAL test used by the other
        // pipelines here. This one therefore draws only where a normal depth-tested draw would be
        // rejected. Since it writes no depth, it never changes what later draws hide.
        return ZWISCHENSPEICHER.computeIfAbsent("hinter|" + topologie, (s) -> RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/position_color_" + topologie.name().toLowerCase() + "_hinter"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(topologie)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.LESS_THAN, false))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build()
        );
    }

    /**
     * Die Tiefenwand: beschreibt den Tiefenpuffer, ohne Farbe zu schreiben.
     */
    public static RenderPipeline tiefenwand()
    {
        // A single key, so there is one instance. Every fragment passes and writes depth, so later
        // depth-tested draws are hidden behind this wall. Culling is on, so only front faces
        // count.
        return ZWISCHENSPEICHER.computeIfAbsent("tiefenwand", (s) -> RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/tiefenwand"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_color"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withCull(true)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, true))
            .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
            .build()
        );
    }

    private FormPipelines()
    {}
}

/*
 * Defines the vertex formats, bind group layouts and render pipelines for drawing models, and
 * picks among them. Every pipeline comes from the six-flag bauen, which derives shader ids and the
 * pipeline location from the shader name and flags. The separate layout puts position, normal, UV0
 * and light on bindings 0–3, the interleaved layout puts the ENTITY format on binding 0, and
 * GPU-skinning variants add the skin layout and bindings 4–7. waehlen and waehlenVerschraenkt
 * choose by culling and depth writing, deferring to SolidVorschauPipeline while
 * SolidVorschau.aktiv() is true, and gpuVariante maps a separate pipeline to its skinning variant.
 */
package braridor.bbs_mod.cubic.render.vao;

import com.norraria.bbstools.client.solid.SolidVorschau;
import com.norraria.bbstools.client.solid.SolidVorschauPipeline;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/**
 * Pipeline- und Format-Definitionen für {@link ModelVAO}.
 */
public final class ModelVAOPipeline
{
    /** Name des Uniform-Blocks des Modells. */
    public static final String MODELL_BLOCK = "ModelInfo";

    /** Vertex-Bindungsindizes pro Attribut. */
    public static final int BINDUNG_POSITION = 0;
    /**
     * Indices 0–3 are bound by every separate pipeline; interleaved pipelines use index 0 only.
     */
    public static final int BINDUNG_NORMALE = 1;
    public static final int BINDUNG_UV0 = 2;
    public static final int BINDUNG_LICHT = 3;
    public static final int BINDUNG_JOINTS0 = 4;
    public static final int BINDUNG_WEIGHTS0 = 5;
    public static final int BINDUNG_JOINTS1 = 6;
    public static final int BINDUNG_WEIGHTS1 = 7;

    /** GPU-Skinning: Gelenk-Indizes als ganze Zahlen (RGBA32_SINT). */
    private static final VertexFormat FORMAT_JOINTS0 = VertexFormat.builder(0)
        .addAttribute("SkinJoints0", GpuFormat.RGBA32_SINT).build();
    /**
     * Each format carries one attribute, so every attribute is fed from its own vertex binding.
     */
    private static final VertexFormat FORMAT_WEIGHTS0 = VertexFormat.builder(0)
        .addAttribute("SkinWeights0", GpuFormat.RGBA32_FLOAT).build();
    private static final VertexFormat FORMAT_JOINTS1 = VertexFormat.builder(0)
        .addAttribute("SkinJoints1", GpuFormat.RGBA32_SINT).build();
    private static final VertexFormat FORMAT_WEIGHTS1 = VertexFormat.builder(0)
        .addAttribute("SkinWeights1", GpuFormat.RGBA32_FLOAT).build();

    /**
     * These formats and layouts must stay declared above the pipeline constants: static
     * initializers run in textual order, so a format declared later would still be null when bauen
     * reads it.
     */
    public static final VertexFormat FORMAT_POSITION = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .build();

    public static final VertexFormat FORMAT_NORMALE = VertexFormat.builder(0)
        .addAttribute("Normal", GpuFormat.RGB32_FLOAT)
        .build();

    public static final VertexFormat FORMAT_UV0 = VertexFormat.builder(0)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .build();

    /**
     * Light coordinates are two signed ints under the attribute name UV2.
     */
    public static final VertexFormat FORMAT_LICHT = VertexFormat.builder(0)
        .addAttribute("UV2", GpuFormat.RG32_SINT)
        .build();

    /**
     * Its sampler names are the ones ModelDrawBatch binds: the model texture on Sampler0, the
     * overlay on Sampler1 and the lightmap on Sampler2; ModelInfo receives the model buffer.
     */
    public static final BindGroupLayout GRUPPE_MODELL = BindGroupLayout.builder()
        .withUniform(MODELL_BLOCK, UniformType.UNIFORM_BUFFER)
        .withSampler("Sampler0")
        .withSampler("Sampler1")
        .withSampler("Sampler2")
        .build();

    /**
     * Zusätzliche Uniform-Gruppe nur für die GPU-Skinning-Pipelines; hält die
     * Gelenk-Matrizen.
     */
    private static final BindGroupLayout GRUPPE_SKIN = BindGroupLayout.builder()
        .withUniform("SkinMatrices", UniformType.UNIFORM_BUFFER)
        .build();

    /**
     * This one is named model_translucent, located at bbs:pipeline/model_translucent and uses
     * bbs:core/model for both shaders.
     */
    public static final RenderPipeline DURCHSICHTIG = bauen("model", true, true, true);
    /**
     * Culling off adds _no_cull, giving model_translucent_no_cull.
     */
    public static final RenderPipeline DURCHSICHTIG_BEIDSEITIG = bauen("model", true, false, true);
    public static final RenderPipeline DURCHSICHTIG_OHNE_TIEFENSCHREIBEN = bauen("model", true, true, false);
    public static final RenderPipeline DURCHSICHTIG_OHNE_TIEFENSCHREIBEN_BEIDSEITIG = bauen("model", true, false, false);
    /**
     * The only separate model pipeline without blending; none of waehlen's four direct choices is
     * opaque.
     */
    public static final RenderPipeline UNDURCHSICHTIG = bauen("model", false, true, true);
    /**
     * Same flags as UNDURCHSICHTIG but with the picker_models shaders, named picker_models_opaque.
     */
    public static final RenderPipeline PICKER_MODELLE = bauen("picker_models", false, true, true);

    /**
     * Undurchsichtige Picker-Pipelines für Billboards und Partikel.
     */
    public static final RenderPipeline PICKER_BILLBOARD = bauen("picker_billboard", false, true, true);
    /**
     * The three picker pipelines share flags and differ only in shader files, hence in name and
     * location.
     */
    public static final RenderPipeline PICKER_BILLBOARD_OHNE_SCHATTIERUNG = bauen("picker_billboard_no_shading", false, true, true);
    public static final RenderPipeline PICKER_PARTIKEL = bauen("picker_particles", false, true, true);

    /** GPU-Skinning-Varianten: eigener Vertex-Shader, zusätzlich die
        Gelenkmatrizen-Gruppe und die Vertexbindungen 4–7. Tiefen- und
        Misch-Status wie die normalen Pipelines. */
    private static final RenderPipeline GPU_DURCHSICHTIG = bauenGpu("model", true, true, true);
    /**
     * The vertex shader gains _gpu while the fragment shader stays: this one uses
     * bbs:core/model_gpu with bbs:core/model and is named model_translucent_no_cull_gpu_skin.
     */
    private static final RenderPipeline GPU_DURCHSICHTIG_BEIDSEITIG = bauenGpu("model", true, false, true);
    private static final RenderPipeline GPU_OHNE_TIEFENSCHREIBEN = bauenGpu("model", true, true, false);
    private static final RenderPipeline GPU_OHNE_TIEFENSCHREIBEN_BEIDSEITIG = bauenGpu("model", true, false, false);
    private static final RenderPipeline GPU_UNDURCHSICHTIG = bauenGpu("model", false, true, true);
    private static final RenderPipeline GPU_PICKER_MODELLE = bauenGpu("picker_models", false, true, true);

    /**
     * Liefert die GPU-Skinning-Variante einer normalen Modell-Pipeline oder
     * {@code null}, wenn es keine gleichwertige Skin-GPU-Variante gibt.
     */
    public static RenderPipeline gpuVariante(RenderPipeline normal)
    {
        // Matches by identity; any other pipeline, including every interleaved, billboard or
        // particle pipeline, yields null.
        if (normal == DURCHSICHTIG) return GPU_DURCHSICHTIG;
        if (normal == DURCHSICHTIG_BEIDSEITIG) return GPU_DURCHSICHTIG_BEIDSEITIG;
        if (normal == DURCHSICHTIG_OHNE_TIEFENSCHREIBEN) return GPU_OHNE_TIEFENSCHREIBEN;
        if (normal == DURCHSICHTIG_OHNE_TIEFENSCHREIBEN_BEIDSEITIG) return GPU_OHNE_TIEFENSCHREIBEN_BEIDSEITIG;
        if (normal == UNDURCHSICHTIG) return GPU_UNDURCHSICHTIG;
        if (normal == PICKER_MODELLE) return GPU_PICKER_MODELLE;

        return null;
    }

    /** Prüft, ob eine Pipeline eine der Modell-Pipelines ist, getrennt
        oder verschränkt. */
    public static boolean istModellPipeline(RenderPipeline pipeline)
    {
        // Covers five separate and four interleaved translucent model pipelines; the picker
        // pipelines and GPU-skinning variants are not counted.
        return pipeline == DURCHSICHTIG
            || pipeline == DURCHSICHTIG_BEIDSEITIG
            || pipeline == DURCHSICHTIG_OHNE_TIEFENSCHREIBEN
            || pipeline == DURCHSICHTIG_OHNE_TIEFENSCHREIBEN_BEIDSEITIG
            || pipeline == UNDURCHSICHTIG
            || pipeline == VERSCHRAENKT_DURCHSICHTIG
            || pipeline == VERSCHRAENKT_DURCHSICHTIG_BEIDSEITIG
            || pipeline == VERSCHRAENKT_OHNE_TIEFENSCHREIBEN
            || pipeline == VERSCHRAENKT_OHNE_TIEFENSCHREIBEN_BEIDSEITIG;
    }

    /**
     * Pipelines mit verschränktem Vertexformat ({@code ENTITY} auf Bindung 0).
     * Sie unterscheiden sich von den getrennten Pipelines allein durch die
     * Vertexbindungen.
     */
    public static final RenderPipeline VERSCHRAENKT_DURCHSICHTIG = bauenVerschraenkt("model", true, true, true);
    /**
     * Adds _interleaved to the name, e.g. model_translucent_no_cull_interleaved; the shaders match
     * the separate variant.
     */
    public static final RenderPipeline VERSCHRAENKT_DURCHSICHTIG_BEIDSEITIG = bauenVerschraenkt("model", true, false, true);
    public static final RenderPipeline VERSCHRAENKT_OHNE_TIEFENSCHREIBEN = bauenVerschraenkt("model", true, true, false);
    public static final RenderPipeline VERSCHRAENKT_OHNE_TIEFENSCHREIBEN_BEIDSEITIG = bauenVerschraenkt("model", true, false, false);
    /** Der Picking-Durchgang sofort gezeichneter (kubischer) Modelle. */
    public static final RenderPipeline VERSCHRAENKT_PICKER_MODELLE = bauenVerschraenkt("picker_models", false, true, true);

    /** Wählt die verschränkte Pipeline nach Culling und Tiefenschreiben. */
    public static RenderPipeline waehlenVerschraenkt(boolean culling, boolean tiefeSchreiben)
    {
        // While the preview is active its pipeline wins regardless of the flags; true is passed
        // here and false in waehlen.
        if (SolidVorschau.aktiv())
        {
            return SolidVorschauPipeline.holen(true, culling, tiefeSchreiben);
        }

        // With depth write, culling gives VERSCHRAENKT_DURCHSICHTIG and no culling its _BEIDSEITIG
        // variant; without depth write the _OHNE_TIEFENSCHREIBEN pair is chosen the same way.
        if (tiefeSchreiben)
        {
            return culling ? VERSCHRAENKT_DURCHSICHTIG : VERSCHRAENKT_DURCHSICHTIG_BEIDSEITIG;
        }

        return culling ? VERSCHRAENKT_OHNE_TIEFENSCHREIBEN : VERSCHRAENKT_OHNE_TIEFENSCHREIBEN_BEIDSEITIG;
    }

    /**
     * Wählt die Modell-Pipeline nach Culling und Tiefenschreiben; Mischen
     * bleibt immer aktiv.
     */
    public static RenderPipeline waehlen(boolean culling, boolean tiefeSchreiben)
    {
        if (SolidVorschau.aktiv())
        {
            return SolidVorschauPipeline.holen(false, culling, tiefeSchreiben);
        }

        if (tiefeSchreiben)
        {
            // For example waehlen(false, true) returns DURCHSICHTIG_BEIDSEITIG and waehlen(true,
            // false) returns DURCHSICHTIG_OHNE_TIEFENSCHREIBEN.
            return culling ? DURCHSICHTIG : DURCHSICHTIG_BEIDSEITIG;
        }

        return culling ? DURCHSICHTIG_OHNE_TIEFENSCHREIBEN : DURCHSICHTIG_OHNE_TIEFENSCHREIBEN_BEIDSEITIG;
    }

    private static RenderPipeline bauen(
        String shader,
        boolean mischen,
        boolean culling,
        boolean tiefeSchreiben
    )
    {
        return bauen(shader, mischen, culling, tiefeSchreiben, false);
    }

    private static RenderPipeline bauenVerschraenkt(
        String shader,
        boolean mischen,
        boolean culling,
        boolean tiefeSchreiben
    )
    {
        // Interleaved layout, never with GPU skinning.
        return bauen(shader, mischen, culling, tiefeSchreiben, true);
    }

    private static RenderPipeline bauen(
        String shader,
        boolean mischen,
        boolean culling,
        boolean tiefeSchreiben,
        boolean verschraenkt
    )
    {
        return bauen(shader, mischen, culling, tiefeSchreiben, verschraenkt, false);
    }

    /** Baut die GPU-Skinning-Variante einer getrennten Pipeline. */
    private static RenderPipeline bauenGpu(
        String shader, boolean mischen, boolean culling, boolean tiefeSchreiben)
    {
        // Skinning is built only on the separate layout, where the joint and weight bindings are
        // added.
        return bauen(shader, mischen, culling, tiefeSchreiben, false, true);
    }

    private static RenderPipeline bauen(
        String shader,
        boolean mischen,
        boolean culling,
        boolean tiefeSchreiben,
        boolean verschraenkt,
        boolean gpu
    )
    {
        // Only the vertex shader takes the _gpu suffix; both variants share the fragment shader.
        Identifier vertexDatei = Identifier.fromNamespaceAndPath("bbs", "core/" + shader + (gpu ? "_gpu" : ""));
        Identifier fragmentDatei = Identifier.fromNamespaceAndPath("bbs", "core/" + shader);
        // Suffixes follow a fixed order and each flag adds a distinct one, so each constant here
        // gets its own location; opaque picker_models with GPU skinning becomes
        // picker_models_opaque_gpu_skin.
        String name = shader + (mischen ? "_translucent" : "_opaque") + (culling ? "" : "_no_cull") + (tiefeSchreiben ? "" : "_no_depth_write") + (verschraenkt ? "_interleaved" : "") + (gpu ? "_gpu_skin" : "");

        // Every pipeline takes the dynamic transforms, projection, lighting and fog layouts plus
        // GRUPPE_MODELL, whatever its flags.
        RenderPipeline.Builder bauer = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/" + name))
            .withVertexShader(vertexDatei)
            .withFragmentShader(fragmentDatei)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.LIGHTING)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(GRUPPE_MODELL)
            .withCull(culling);

        if (gpu)
        {
            // ModelDrawBatch sets SkinMatrices only for draws with a skin buffer and keeps draws
            // with and without one in separate passes.
            bauer.withBindGroupLayout(GRUPPE_SKIN);
        }

        if (verschraenkt)
        {
            // The interleaved layout reads every vertex attribute from the single ENTITY buffer on
            // binding 0.
            bauer.withVertexBinding(BINDUNG_POSITION, DefaultVertexFormat.ENTITY);
        }
        else
        {
            bauer
                .withVertexBinding(BINDUNG_POSITION, FORMAT_POSITION)
                .withVertexBinding(BINDUNG_NORMALE, FORMAT_NORMALE)
                .withVertexBinding(BINDUNG_UV0, FORMAT_UV0)
                .withVertexBinding(BINDUNG_LICHT, FORMAT_LICHT);

            /**
             * GPU-Skinning-Pipelines binden zusätzlich Gelenk-Indizes und
             * Gewichte pro Vertex auf den Bindungen 4–7.
             */
            if (gpu)
            {
                bauer
                    .withVertexBinding(BINDUNG_JOINTS0, FORMAT_JOINTS0)
                    .withVertexBinding(BINDUNG_WEIGHTS0, FORMAT_WEIGHTS0)
                    .withVertexBinding(BINDUNG_JOINTS1, FORMAT_JOINTS1)
                    .withVertexBinding(BINDUNG_WEIGHTS1, FORMAT_WEIGHTS1);
            }
        }

        bauer
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, tiefeSchreiben))
            .withColorTargetState(mischen
                ? new ColorTargetState(BlendFunction.TRANSLUCENT)
                : ColorTargetState.DEFAULT);

        return bauer.build();
    }

    /**
     * Holds only constants and static helpers, so it cannot be instantiated.
     */
    private ModelVAOPipeline() {}
}

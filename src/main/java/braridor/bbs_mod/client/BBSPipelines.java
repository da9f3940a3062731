package braridor.bbs_mod.client;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Holds BBS's own {@link RenderPipeline}s, using BBS shaders under {@code bbs:core/...}.
 */
public final class BBSPipelines
{
    /** Selection pipeline, based on {@code GUI_TEXTURED}. */
    private static RenderPipeline SELECTION;

    /** Subtitles pipeline, based on {@code GUI_TEXTURED}. */
    private static RenderPipeline SUBTITLES;

    /** Name of the filter uniform block. */
    public static final String FILTER_BLOCK = "FilterInfo";

    /** Layout of single texture filters. */
    private static final BindGroupLayout GRUPPE_FILTER = BindGroupLayout.builder()
        .withUniform(FILTER_BLOCK, UniformType.UNIFORM_BUFFER)
        .withSampler("Sampler0")
        .build();

    /** Layout of two texture filters. */
    private static final BindGroupLayout GRUPPE_FILTER2 = BindGroupLayout.builder()
        .withUniform(FILTER_BLOCK, UniformType.UNIFORM_BUFFER)
        .withSampler("Sampler0")
        .withSampler("Sampler1")
        .build();

    private static RenderPipeline PICKER_PREVIEW;

    private static RenderPipeline REPLAY_OUTLINE;

    private static RenderPipeline MULTILINK;

    /**
     * Static initialisers run in textual order, so this block must stay after the bind group
     * layouts above.
     */
    static
    {
        bauen();
    }

    /**
     * Builds every pipeline anew; the device compiles their shaders again when they are next
     * used.
     */
    static void bauen()
    {
        SELECTION = guiPipelineMit("selection");
        SUBTITLES = guiPipelineMit("subtitles");
        PICKER_PREVIEW = filterPipeline("picker_preview", GRUPPE_FILTER);
        REPLAY_OUTLINE = filterPipeline("replay_outline", GRUPPE_FILTER);
        MULTILINK = filterPipeline("multilink", GRUPPE_FILTER2);
    }

    public static RenderPipeline getSelection()
    {
        return SELECTION;
    }

    public static RenderPipeline getSubtitles()
    {
        return SUBTITLES;
    }

    public static RenderPipeline getMultilink()
    {
        return MULTILINK;
    }

    public static RenderPipeline getPickerPreview()
    {
        return PICKER_PREVIEW;
    }

    public static RenderPipeline getReplayOutline()
    {
        return REPLAY_OUTLINE;
    }

    /**
     * Builds a full screen filter pipeline of textured quads without culling and depth test.
     */
    private static RenderPipeline filterPipeline(String name, BindGroupLayout gruppe)
    {
        // The same id serves as vertex and fragment shader; "multilink" becomes
        // bbs:core/multilink.
        Identifier shader = Identifier.fromNamespaceAndPath("bbs", "core/" + name);

        return RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/" + name))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(gruppe)
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withColorTargetState(ColorTargetState.DEFAULT)
            .build();
    }

    /**
     * Copies the settings of {@link RenderPipelines#GUI_TEXTURED} into a new pipeline that uses
     * the BBS shader {@code bbs:core/<name>}.
     */
    private static RenderPipeline guiPipelineMit(String name)
    {
        // Template whose vertex format, topology, culling, depth, blending and bind groups are
        // copied.
        RenderPipeline vorlage = RenderPipelines.GUI_TEXTURED;
        Identifier shader = Identifier.fromNamespaceAndPath("bbs", "core/" + name);

        // Only vertex binding 0 is taken from the template.
        RenderPipeline.Builder bauer = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/" + name))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withVertexBinding(0, vorlage.getVertexFormatBinding(0))
            .withPrimitiveTopology(vorlage.getPrimitiveTopology())
            .withCull(vorlage.isCull());

        // States are copied only when the template has them; otherwise the builder's defaults
        // apply.
        if (vorlage.getDepthStencilState() != null)
        {
            bauer.withDepthStencilState(vorlage.getDepthStencilState());
        }
        if (vorlage.getColorTargetState() != null)
        {
            bauer.withColorTargetState(vorlage.getColorTargetState());
        }
        // Keeps the template's bind group layouts in their order so the BBS shaders receive the
        // same bindings.
        for (BindGroupLayout gruppe : vorlage.getBindGroupLayouts())
        {
            bauer.withBindGroupLayout(gruppe);
        }

        return bauer.build();
    }

    private BBSPipelines()
    {}
}

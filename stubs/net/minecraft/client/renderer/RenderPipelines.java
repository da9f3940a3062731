// Stand-in for the game's standard render pipelines (host; not rebuilt).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.resources.Identifier;

/**
 * Defines only four pipelines, where the game's RenderPipelines defines many more, one for each of
 * its other render types.
 */
public final class RenderPipelines
{
    /** Lines with a width, blended, depth-tested without writing depth. */
    public static final RenderPipeline.Snippet LINES_SNIPPET = RenderPipeline.builder()
        .withVertexShader(Identifier.withDefaultNamespace("core/rendertype_lines"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/rendertype_lines"))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH)
        .withPrimitiveTopology(PrimitiveTopology.LINES)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withCull(false)
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .buildSnippet();

    public static final RenderPipeline LINES = RenderPipeline.builder(LINES_SNIPPET)
        .withLocation(Identifier.withDefaultNamespace("pipeline/lines"))
        .build();

    /** Textured, coloured GUI quads, blended, without depth. */
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
        .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
        .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withCull(false)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .build();

    /** Translucent entity quads with back faces culled. */
    public static final RenderPipeline ENTITY_TRANSLUCENT_CULL = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent_cull"))
        .withVertexShader(Identifier.withDefaultNamespace("core/entity"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
        .withVertexBinding(0, DefaultVertexFormat.ENTITY)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withBindGroupLayout(BindGroupLayouts.LIGHTING)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withCull(true)
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .build();

    /** Translucent block quads of blocks that move. */
    public static final RenderPipeline TRANSLUCENT_MOVING_BLOCK = RenderPipeline.builder()
        .withLocation(Identifier.withDefaultNamespace("pipeline/translucent_moving_block"))
        .withVertexShader(Identifier.withDefaultNamespace("core/rendertype_translucent_moving_block"))
        .withFragmentShader(Identifier.withDefaultNamespace("core/rendertype_translucent_moving_block"))
        .withVertexBinding(0, DefaultVertexFormat.BLOCK)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
        .withBindGroupLayout(BindGroupLayouts.PROJECTION)
        .withBindGroupLayout(BindGroupLayouts.FOG)
        .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
        .build();

    private RenderPipelines()
    {}
}

/*
 * Builds one translucent model render pipeline that uses the bbs model_no_shading shaders, and
 * hands it out through durchsichtig(). The pipeline is created once when the class is initialised,
 * and the private constructor keeps the class from being instantiated.
 */
package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import braridor.bbs_mod.cubic.render.vao.ModelVAOPipeline;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/**
 * Modell-Pipeline ohne die lokale Schattierung -- fuer Modelle, die von Hand
 * gleichmaessig beleuchtet werden und deshalb nicht noch einmal abgedunkelt
 * werden duerfen.
 */
public final class ModellOhneSchattierung
{
    /**
     * Built eagerly during class initialisation, so every call to durchsichtig() returns this same
     * pipeline instance instead of building a new one.
     */
    private static final RenderPipeline DURCHSICHTIG = bauen();

    /** Ohne Schattierung, durchsichtig gemischt. */
    public static RenderPipeline durchsichtig()
    {
        return DURCHSICHTIG;
    }

    private static RenderPipeline bauen()
    {
        // One identifier names both the vertex and the fragment shader, so both stages are loaded
        // from the same shader path.
        Identifier datei = Identifier.fromNamespaceAndPath("bbs", "core/model_no_shading");

        // Vertex data comes in three separate bindings with ModelVAOPipeline formats: position at
        // 0, normal at 1 and UV at 2. It is drawn as triangles with back-face culling, a depth
        // test that passes on greater-or-equal depth, and translucent blending.
        return RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/model_no_shading_translucent"))
            .withVertexShader(datei)
            .withFragmentShader(datei)
            .withVertexBinding(0, ModelVAOPipeline.FORMAT_POSITION)
            .withVertexBinding(1, ModelVAOPipeline.FORMAT_NORMALE)
            .withVertexBinding(2, ModelVAOPipeline.FORMAT_UV0)
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withCull(true)
            .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();
    }

    private ModellOhneSchattierung()
    {}
}

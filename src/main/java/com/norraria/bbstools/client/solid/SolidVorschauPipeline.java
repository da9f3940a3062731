/*
 * Builds and caches the render pipelines for the solid preview, each using the bbs
 * core/model_solid shader resource as both vertex and fragment shader. holen turns its three flags
 * into a string key and calls bauen only when that key is new, so at most eight pipelines are ever
 * built. bauen derives a pipeline name from the flags, picks the vertex layout from the
 * interleaved flag, and sets the depth and blend state.
 */
package com.norraria.bbstools.client.solid;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.cubic.render.vao.ModelVAOPipeline;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/**
 * Eigene {@link RenderPipeline}s fuer die "Solide Vorschau".
 *
 * <p>Wir verwenden BBS' {@code model_solid}-Shader als Vertex- UND
 * Fragment-Shader.</p>
 *
 * <p>Jede Pipeline wird pro Kombination (interleaved, cull, depthWrite)
 * nur einmal gebaut und danach aus einem statischen Cache geliefert:
 * 8 Slots.</p>
 */
public final class SolidVorschauPipeline {

    private static final Map<String, RenderPipeline> ZWISCHENSPEICHER = new HashMap<>();

    /**
     * Liefert (oder erstellt) die {@link RenderPipeline} fuer
     * Solid-Preview. Cache-Schluessel ist (interleaved, cull,
     * depthWrite).
     */
    public static RenderPipeline holen(boolean verschraenkt, boolean culling, boolean tiefeSchreiben) {
        // Each flag combination gives a distinct key, for example (true, false, true) becomes
        // "true|false|true".
        String schluessel = verschraenkt + "|" + culling + "|" + tiefeSchreiben;
        return ZWISCHENSPEICHER.computeIfAbsent(schluessel,
                s -> bauen(verschraenkt, culling, tiefeSchreiben));
    }

    private static RenderPipeline bauen(boolean verschraenkt, boolean culling, boolean tiefeSchreiben) {
        Identifier datei = Identifier.fromNamespaceAndPath("bbs", "core/model_solid");

        // The name suffixes mirror the flags, so each cached pipeline gets its own location. For
        // example, (true, false, true) gives "model_solid_interleaved_no_cull".
        String name = "model_solid"
                + (verschraenkt ? "_interleaved" : "")
                + (culling ? "" : "_no_cull")
                + (tiefeSchreiben ? "" : "_no_depth_write");

        RenderPipeline.Builder bauer = RenderPipeline.builder()
                .withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/" + name))
                .withVertexShader(datei)
                .withFragmentShader(datei)
                .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
                .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withCull(culling);

        // Interleaved data comes through one binding in the entity format; otherwise position,
        // normal and UV0 come from three separate bindings, 0 to 2.
        if (verschraenkt) {
            bauer.withVertexBinding(0, DefaultVertexFormat.ENTITY);
        } else {
            bauer.withVertexBinding(0, ModelVAOPipeline.FORMAT_POSITION)
                 .withVertexBinding(1, ModelVAOPipeline.FORMAT_NORMALE)
                 .withVertexBinding(2, ModelVAOPipeline.FORMAT_UV0);
        }

        // The depth test stays on with a greater-or-equal compare; tiefeSchreiben only controls
        // whether passing fragments write depth.
        bauer.withDepthStencilState(new DepthStencilState(
                CompareOp.GREATER_THAN_OR_EQUAL, tiefeSchreiben));
        bauer.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));

        return bauer.build();
    }

    private SolidVorschauPipeline() {}
}

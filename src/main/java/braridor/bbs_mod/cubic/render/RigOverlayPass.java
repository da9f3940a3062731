/*
 * Holds at most one rig overlay mesh and draws it later. queue wraps the MeshData and captures the
 * current projection buffer, the main render target, the two opacities, whether to depth-test, and
 * the sign of the projection's m22; any mesh already waiting is released first. flush takes the
 * pending entry, draws an optional faded hidden-part pass and then the visible pass, and closes
 * the mesh. Pipelines are built once per depth comparison and cached in a static map.
 */
package braridor.bbs_mod.cubic.render;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.graphics.GehaltenesNetz;
import braridor.bbs_mod.graphics.Projektion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * <p>Haelt ein gesammeltes Rig-Overlay-Netz samt Projektion und Ziel fest und zeichnet es bei {@link #flush()}.</p>
 */
public final class RigOverlayPass
{
    /**
     * A single static slot; a second queue before flush discards the first mesh.
     */
    private static Pending pending;
    private static Map<CompareOp, RenderPipeline> pipelines;

    /**
     * reverse records whether the projection's m22 is non-negative, and flush swaps each depth
     * comparison on it.
     */
    private record Pending(GehaltenesNetz mesh, GpuBufferSlice projection, RenderTarget target, float opacity, float hidden, boolean depth, boolean reverse)
    {}

    private RigOverlayPass()
    {}

    /**
     * Verwirft ein wartendes Overlay und gibt sein Netz frei.
     */
    public static void clear()
    {
        if (pending != null)
        {
            // Closing here releases the held mesh, so a replaced overlay does not keep its buffer.
            pending.mesh.close();
            pending = null;
        }
    }

    public static void queue(MeshData mesh, float opacity, float hidden, boolean depth)
    {
        clear();

        // Projection and target are captured at queue time, so flush draws with them even if the
        // current state has changed since.
        pending = new Pending(GehaltenesNetz.kurzlebig(mesh), RenderSystem.getProjectionMatrixBuffer(), Minecraft.getInstance().gameRenderer.mainRenderTarget(), opacity, hidden, depth, Projektion.lesen().m22() >= 0F);
    }

    /**
     * Zeichnet das wartende Overlay: mit Tiefentest und hidden > 0 zuerst die verdeckten Teile abgeschwaecht, danach die sichtbaren.
     */
    public static void flush()
    {
        Pending draw = pending;

        // The slot is emptied before drawing, so a failing draw leaves no stale entry;
        // try-with-resources still closes the mesh.
        pending = null;

        if (draw == null)
        {
            return;
        }

        try (GehaltenesNetz mesh = draw.mesh)
        {
            /* Verdeckte Teile mit umgekehrtem Tiefenvergleich */
            if (draw.depth && draw.hidden > 0F)
            {
                /* Alpha auf 8 Bit gerundet, relativ zur sichtbaren Deckkraft */
                int aNah = (int) (draw.opacity * 255F) & 0xFF;
                // The hidden alpha is the ratio of the two rounded 8-bit alphas, e.g. opacity 0.8
                // and hidden 0.5 give 204 and 102, so 0.5. When aNah is 0, 0 is used to avoid
                // dividing by zero.
                int aFern = (int) (draw.opacity * draw.hidden * 255F) & 0xFF;

                // The hidden pass uses the opposite comparison to the visible one, so it draws
                // only where the overlay lies behind existing depth.
                draw(mesh, draw, pipeline(draw.reverse ? CompareOp.LESS_THAN : CompareOp.GREATER_THAN), aNah == 0 ? 0F : (float) aFern / aNah);
            }

            // Without depth every fragment passes; otherwise the comparison includes equality, and
            // its direction follows reverse.
            CompareOp compare = !draw.depth ? CompareOp.ALWAYS_PASS : draw.reverse ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.LESS_THAN_OR_EQUAL;

            draw(mesh, draw, pipeline(compare), 1F);
        }
    }

    private static void draw(GehaltenesNetz mesh, Pending draw, RenderPipeline pipeline, float alpha)
    {
        // Identity model matrix and a white tint whose alpha scales the pass; Projection is bound
        // to the captured buffer.
        mesh.zeichnen(pipeline, new Matrix4f(), new Vector4f(1F, 1F, 1F, alpha), null, draw.target, (pass) -> pass.setUniform("Projection", draw.projection));
    }

    /**
     * Eine POSITION_COLOR-Pipeline pro Tiefenvergleich, einmal gebaut und zwischengespeichert.
     */
    private static RenderPipeline pipeline(CompareOp compare)
    {
        // Built lazily, and the map holds at most one pipeline per CompareOp value.
        if (pipelines == null)
        {
            pipelines = new HashMap<>();
        }

        // Each pipeline draws POSITION_COLOR triangles with translucent blending and no culling,
        // named after the lower-cased comparison.
        return pipelines.computeIfAbsent(compare, (key) -> RenderPipeline.builder().withLocation(Identifier.fromNamespaceAndPath("bbs", "pipeline/rig_overlay_" + key.name().toLowerCase())).withVertexShader(Identifier.withDefaultNamespace("core/position_color")).withFragmentShader(Identifier.withDefaultNamespace("core/position_color")).withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).withPrimitiveTopology(PrimitiveTopology.TRIANGLES).withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS).withBindGroupLayout(BindGroupLayouts.PROJECTION).withCull(false).withDepthStencilState(new DepthStencilState(key, false)).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).build());
    }
}

// Stand-in for the game's render type: a pipeline with its vertex layout (host; not rebuilt).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Pairs a name with a pipeline and an output target (main by default); format and topology are
 * read from the pipeline, and toString gives only the name.
 */
public class RenderType
{
    private final String name;
    private final RenderPipeline pipeline;
    private final OutputTarget outputTarget;

    public RenderType(String name, RenderPipeline pipeline)
    {
        this(name, pipeline, OutputTarget.MAIN_TARGET);
    }

    public RenderType(String name, RenderPipeline pipeline, OutputTarget outputTarget)
    {
        this.name = name;
        this.pipeline = pipeline;
        this.outputTarget = outputTarget;
    }

    /** The target the type draws into. */
    public OutputTarget outputTarget()
    {
        return this.outputTarget;
    }

    public RenderPipeline pipeline()
    {
        return this.pipeline;
    }

    public VertexFormat format()
    {
        return this.pipeline.getVertexFormatBinding(0);
    }

    public PrimitiveTopology primitiveTopology()
    {
        return this.pipeline.getPrimitiveTopology();
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}

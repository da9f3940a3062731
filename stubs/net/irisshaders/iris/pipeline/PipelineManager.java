// Stand-in for the shader mod's pipeline manager (host; not rebuilt; the mod is absent: no pipeline).
package net.irisshaders.iris.pipeline;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public class PipelineManager
{
    private WorldRenderingPipeline pipeline;

    public WorldRenderingPipeline getPipelineNullable()
    {
        return this.pipeline;
    }

    public WorldRenderingPipeline preparePipeline(NamespacedId dimension)
    {
        return this.pipeline;
    }
}

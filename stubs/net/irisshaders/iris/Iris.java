// Stand-in for the shader mod's main class (host; not rebuilt; the mod is absent: nothing to reload).
package net.irisshaders.iris;

import java.io.IOException;

import net.irisshaders.iris.pipeline.PipelineManager;
import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;

public final class Iris
{
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    private Iris()
    {}

    public static PipelineManager getPipelineManager()
    {
        return PIPELINE_MANAGER;
    }

    /** The shader mod isn't there, so there is no shader pack to reload. */
    public static void reload() throws IOException
    {
        throw new IOException("The shader mod is not loaded");
    }

    /** The dimension the shader pipeline is prepared for; none without the mod. */
    public static NamespacedId getCurrentDimension()
    {
        return null;
    }
}

// Stand-in for the shader mod's world rendering pipeline (host; not rebuilt).
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline
{
}

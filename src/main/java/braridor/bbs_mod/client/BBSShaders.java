package braridor.bbs_mod.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/**
 * The shader programs the editor draws its overlays with.
 */
public final class BBSShaders
{
    private BBSShaders()
    {}

    /** Rebuilds the editor's own pipelines, so their shaders are compiled anew (F8 reload). */
    public static void setup()
    {
        BBSPipelines.bauen();
    }

    /** The program that outlines replays by their picking indices. */
    public static RenderPipeline getReplayOutlineProgram()
    {
        return BBSPipelines.getReplayOutline();
    }
}

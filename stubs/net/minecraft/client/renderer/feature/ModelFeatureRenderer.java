// Stand-in for the game's drawer of submitted models (host; not rebuilt).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer
{
    /** The block-breaking overlay drawn over a model. */
    public static class CrumblingOverlay
    {}
}

// Stand-in for the shader mod's captured render state (host; not rebuilt; the mod is absent: nothing captured).
package net.irisshaders.iris.uniforms;

public final class CapturedRenderingState
{
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    private int currentRenderedEntity;
    private int currentRenderedBlockEntity;
    private int currentRenderedItem;

    private CapturedRenderingState()
    {}

    public int getCurrentRenderedEntity()
    {
        return this.currentRenderedEntity;
    }

    public int getCurrentRenderedBlockEntity()
    {
        return this.currentRenderedBlockEntity;
    }

    public int getCurrentRenderedItem()
    {
        return this.currentRenderedItem;
    }
}

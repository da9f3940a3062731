// Stand-in for the game's render state of the frame being drawn (host; not rebuilt).
package net.minecraft.client.renderer.state;

public class GameRenderState
{
    /** Whether the frame sorts translucent layers into their own targets (the stand-in never does). */
    public boolean useShaderTransparency()
    {
        return false;
    }
}

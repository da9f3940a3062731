// Stand-in for the game's per-frame sky state (host; not rebuilt).
package net.minecraft.client.renderer.state.level;

public class SkyRenderState
{
    /** The sky colour (ARGB). */
    public int skyColor;
}

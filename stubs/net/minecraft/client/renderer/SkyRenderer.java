// Stand-in for the game's sky renderer (host; not rebuilt).
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.SkyRenderState;

public class SkyRenderer
{
    /** Fills the frame's sky state from the level; the stand-in has no sky to read. */
    public void extractRenderState(ClientLevel level, float partialTick, Camera camera, SkyRenderState state)
    {}
}

// Stand-in for the game's collected level draw state (host; not rebuilt).
package net.minecraft.client.renderer.state.level;

public class LevelRenderState
{
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}

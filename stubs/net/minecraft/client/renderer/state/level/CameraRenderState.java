// Stand-in for the game's camera draw state (host; not rebuilt).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState
{
    /** Camera position in the world. */
    public Vec3 pos = Vec3.ZERO;
}

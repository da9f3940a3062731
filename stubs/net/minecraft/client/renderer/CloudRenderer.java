// Stand-in for the game's cloud renderer (host; not rebuilt).
package net.minecraft.client.renderer;

import net.minecraft.client.CloudStatus;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer
{
    /** Draws the clouds; the stand-in draws nothing. */
    public void render(int color, CloudStatus status, float height, int renderDistance, Vec3 cameraPosition, long gameTime, float partialTick)
    {}
}

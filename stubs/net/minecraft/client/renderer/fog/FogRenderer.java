// Stand-in for the game's fog renderer (host; not rebuilt).
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector4f;

public class FogRenderer
{
    /** Writes the fog colour of the camera's surroundings into the vector; the stand-in leaves it as given. */
    public void computeFogColor(Camera camera, float partialTick, ClientLevel level, int renderDistance, float darkenWorldAmount, Vector4f color)
    {}
}

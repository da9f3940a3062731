// Stand-in for the game's camera draw state (host; not rebuilt).
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState
{
    /** Camera position in the world. */
    public Vec3 pos = Vec3.ZERO;
    /** Pitch and yaw in degrees. */
    public float xRot;
    public float yRot;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f projectionMatrix = new Matrix4f();
    public Matrix4f viewRotationMatrix = new Matrix4f();
}

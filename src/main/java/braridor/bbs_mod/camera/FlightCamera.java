package braridor.bbs_mod.camera;

import com.mojang.blaze3d.platform.InputConstants;

import braridor.bbs_mod.camera.data.Position;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The dashboard's flying camera: it follows the view while nobody flies it ({@link #setup}), and
 * moves and turns from there while the film panel flies.
 */
public class FlightCamera
{
    /** Blocks per tick at full speed. */
    public static final float SPEED = 0.5F;

    public final Position position = new Position();

    /** Takes the camera's place, so a flight starts where the view is. */
    public void setup(Camera camera)
    {
        this.position.set(camera);
    }

    /** Puts the flying camera's place into the position. */
    public void apply(Position position)
    {
        position.set(this.position);
    }

    /** Moves along the view's heading by the keys held: W/S forward and back, A/D to the sides, Space/Shift up and down. */
    public void fly()
    {
        float forward = key(GLFW.GLFW_KEY_W) - key(GLFW.GLFW_KEY_S);
        float strafe = key(GLFW.GLFW_KEY_A) - key(GLFW.GLFW_KEY_D);
        float up = key(GLFW.GLFW_KEY_SPACE) - key(GLFW.GLFW_KEY_LEFT_SHIFT);
        double radians = Math.toRadians(this.position.angle.yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);

        this.position.point.set(
            this.position.point.x + (-sin * forward + cos * strafe) * SPEED,
            this.position.point.y + up * SPEED,
            this.position.point.z + (cos * forward + sin * strafe) * SPEED);
    }

    private static float key(int key)
    {
        Minecraft minecraft = Minecraft.getInstance();

        return minecraft != null && InputConstants.isKeyDown(minecraft.getWindow(), key) ? 1F : 0F;
    }

    /** Turns by the degrees; the pitch stays within ±90°. */
    public void turn(float yaw, float pitch)
    {
        this.position.angle.yaw += yaw;
        this.position.angle.pitch = Math.max(-90F, Math.min(90F, this.position.angle.pitch + pitch));
    }
}

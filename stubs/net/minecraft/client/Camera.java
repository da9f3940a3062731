// Stand-in for the game's camera (host; not rebuilt): it sits at the eyes of the entity it was set up with.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera
{
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Moves the camera to the entity's eyes and turns it the way the entity looks. */
    public void setup(Entity entity)
    {
        this.position = new Vec3(entity.getX(), entity.getEyeY(), entity.getZ());
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        // Yaw 0 looks towards +Z, which is the camera's -Z turned half a circle.
        this.rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(this.yRot), (float) -Math.toRadians(this.xRot), 0F);
    }

    public Vec3 position()
    {
        return this.position;
    }

    /** Pitch in degrees (positive looks down). */
    public float xRot()
    {
        return this.xRot;
    }

    /** Yaw in degrees. */
    public float yRot()
    {
        return this.yRot;
    }

    public Quaternionf rotation()
    {
        return this.rotation;
    }
}

// Stand-in for the game's camera (host; not rebuilt): it sits at the eyes of the entity it was set up with.
package net.minecraft.client;

import com.norraria.bbstools.client.mixin.CameraInvokerMixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Implements the companion's invoker mixin (CameraInvokerMixin) as the class has it once the
 * loader has applied that mixin.
 */
public class Camera implements CameraInvokerMixin
{
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    /** Moves the camera to the entity's eyes and turns it the way the entity looks. */
    public void setup(Entity entity)
    {
        this.setPosition(entity.getX(), entity.getEyeY(), entity.getZ());
        this.setRotation(entity.getYRot(), entity.getXRot());
    }

    protected void setPosition(double x, double y, double z)
    {
        this.position = new Vec3(x, y, z);
    }

    protected void setRotation(float yRot, float xRot)
    {
        this.xRot = xRot;
        this.yRot = yRot;
        // Yaw 0 looks towards +Z, which is the camera's -Z turned half a circle.
        this.rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(this.yRot), (float) -Math.toRadians(this.xRot), 0F);
    }

    @Override
    public void bbsRenewed$setPos(double x, double y, double z)
    {
        this.setPosition(x, y, z);
    }

    @Override
    public void bbsRenewed$setRotation(float yaw, float pitch)
    {
        this.setRotation(yaw, pitch);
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

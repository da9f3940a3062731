package braridor.bbs_mod.camera.data;

/**
 * Camera angles in degrees: yaw, pitch, roll and the vertical field of view.
 */
public class Angle
{
    public float yaw;
    public float pitch;
    public float roll;
    public float fov = 70F;

    public Angle(float yaw, float pitch)
    {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void set(float yaw, float pitch, float roll, float fov)
    {
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.fov = fov;
    }

    public void set(Angle angle)
    {
        this.set(angle.yaw, angle.pitch, angle.roll, angle.fov);
    }
}

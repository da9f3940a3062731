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

    /**
     * The angles of a camera looking along (x, y, z): yaw 0 looks towards -z and 90 towards +x,
     * a positive pitch looks down.
     */
    public static Angle angle(double x, double y, double z)
    {
        double horizontal = Math.sqrt(x * x + z * z);

        return new Angle((float) Math.toDegrees(Math.atan2(x, -z)), (float) -Math.toDegrees(Math.atan2(y, horizontal)));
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

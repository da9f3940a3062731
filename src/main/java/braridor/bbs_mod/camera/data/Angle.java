package braridor.bbs_mod.camera.data;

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
}

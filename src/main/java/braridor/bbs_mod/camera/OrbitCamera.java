package braridor.bbs_mod.camera;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A camera that circles a pivot: it looks at the pivot from {@link #distance} away, turned by
 * {@link #yaw} and {@link #pitch} (degrees). Ortho flattens the view (parallel projection).
 */
public class OrbitCamera
{
    public final Vector3d pivot = new Vector3d();
    public float distance = 5F;
    public float yaw;
    public float pitch = 20F;
    public boolean ortho;

    public void toggleOrtho()
    {
        this.ortho = !this.ortho;
    }

    /** Turns around the pivot; pitch stays within ±90°. */
    public void rotate(float yaw, float pitch)
    {
        this.yaw += yaw;
        this.pitch = Math.max(-90F, Math.min(90F, this.pitch + pitch));
    }

    /** Moves closer (negative) or farther away; never closer than 0.1. */
    public void zoom(float amount)
    {
        this.distance = Math.max(0.1F, this.distance + amount);
    }

    /** Puts the camera on the orbit, looking at the pivot; ortho shows what the view cone shows at the pivot. */
    public void setup(Camera camera)
    {
        float pitch = (float) Math.toRadians(this.pitch);
        float yaw = (float) Math.toRadians(this.yaw);
        Vector3f look = Camera.getLookDirection(pitch, yaw);

        camera.rotation.set(pitch, yaw, 0F);
        camera.ortho = this.ortho;
        camera.orthoSize = this.distance * (float) Math.tan(camera.fov / 2F);
        camera.position.set(this.pivot).sub(look.x * this.distance, look.y * this.distance, look.z * this.distance);
    }
}

package braridor.bbs_mod.camera;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The editor's camera: a point in the world, a rotation (pitch, yaw, roll in radians; yaw 0 looks
 * towards +Z, positive pitch looks down) and a vertical field of view in radians.
 */
public class Camera
{
    public final Vector3d position = new Vector3d();
    /** x pitch, y yaw, z roll, in radians. */
    public final Vector3f rotation = new Vector3f();
    public float fov = (float) Math.toRadians(70D);
    public float near = 0.05F;
    public float far = 1024F;
    /** A parallel projection instead of a perspective one. */
    public boolean ortho;
    /** Half the height of the view, in blocks, with the parallel projection. */
    public float orthoSize = 5F;

    /**
     * The unit vector the camera looks along.
     */
    public Vector3f getLookDirection()
    {
        return getLookDirection(this.rotation.x, this.rotation.y);
    }

    public static Vector3f getLookDirection(float pitch, float yaw)
    {
        float cos = (float) Math.cos(pitch);

        return new Vector3f((float) -Math.sin(yaw) * cos, (float) -Math.sin(pitch), (float) Math.cos(yaw) * cos);
    }

    /**
     * The camera's view rotation (no translation): turns world directions relative to the camera
     * into view space, where the camera looks along -Z.
     */
    public Matrix4f getViewRotation()
    {
        return new Matrix4f()
            .rotateZ(this.rotation.z)
            .rotateX(this.rotation.x)
            .rotateY(this.rotation.y + (float) Math.PI);
    }

    /**
     * The perspective projection for a viewport of that width and height.
     */
    public Matrix4f getProjection(int width, int height)
    {
        float aspect = width / (float) Math.max(height, 1);

        if (this.ortho)
        {
            return new Matrix4f().ortho(-this.orthoSize * aspect, this.orthoSize * aspect, -this.orthoSize, this.orthoSize, -this.far, this.far);
        }

        return new Matrix4f().perspective(this.fov, aspect, this.near, this.far);
    }

    /**
     * The direction of the ray from the camera through the mouse inside the viewport (x, y, w, h).
     * The ray starts at the camera position plus {@code offset}, which is written here: zero for a
     * perspective camera, whose rays all start at its eye; with the parallel projection every ray
     * looks ahead and starts where the mouse is on the camera's plane.
     */
    public Vector3f getMouseRay(int mouseX, int mouseY, int x, int y, int w, int h, Vector3f offset)
    {
        float ndcX = w <= 0 ? 0F : (mouseX - x) / (float) w * 2F - 1F;
        float ndcY = h <= 0 ? 0F : 1F - (mouseY - y) / (float) h * 2F;
        Matrix4f inverse = this.getProjection(Math.max(w, 1), Math.max(h, 1)).mul(this.getViewRotation()).invert();

        if (this.ortho)
        {
            Vector4f point = inverse.transform(new Vector4f(ndcX, ndcY, 0F, 1F));
            Vector3f look = this.getLookDirection();
            Vector3f onPlane = new Vector3f(point.x / point.w, point.y / point.w, point.z / point.w);

            if (offset != null)
            {
                offset.set(onPlane.sub(look.mul(onPlane.dot(look), new Vector3f())));
            }

            return look;
        }

        Vector4f far = inverse.transform(new Vector4f(ndcX, ndcY, 1F, 1F));
        Vector3f direction = new Vector3f(far.x / far.w, far.y / far.w, far.z / far.w);

        if (offset != null)
        {
            offset.set(0F, 0F, 0F);
        }

        return direction.lengthSquared() == 0F ? this.getLookDirection() : direction.normalize();
    }

    public void copy(Camera camera)
    {
        this.position.set(camera.position);
        this.rotation.set(camera.rotation);
        this.fov = camera.fov;
        this.near = camera.near;
        this.far = camera.far;
        this.ortho = camera.ortho;
        this.orthoSize = camera.orthoSize;
    }
}

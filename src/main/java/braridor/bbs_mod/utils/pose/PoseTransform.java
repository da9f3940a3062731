package braridor.bbs_mod.utils.pose;

import org.joml.Vector3f;

/**
 * Die Lage eines Knochens in einer Pose.
 */
public class PoseTransform extends Transform
{
    /** In an overlay: how far it replaces the pose's values (0 adds it on top instead). */
    public float fix;

    @Override
    public PoseTransform copy()
    {
        return (PoseTransform) super.copy();
    }

    @Override
    public void copy(Transform transform)
    {
        super.copy(transform);

        if (transform instanceof PoseTransform pose)
        {
            this.fix = pose.fix;
        }
    }

    /** The rotation as Euler angles (radians), from the quaternion in quaternion mode. */
    public Vector3f getEulerRotation(Vector3f dest)
    {
        return this.rotationMode == RotationMode.QUATERNION ? this.quat.getEulerAnglesZYX(dest) : dest.set(this.rotate);
    }

    /** Turns the rotation toward the other's by the factor. */
    public void lerpRotation(PoseTransform other, float factor)
    {
        if (this.rotationMode == RotationMode.QUATERNION && other.rotationMode == RotationMode.QUATERNION)
        {
            this.quat.slerp(other.quat, factor);
        }
        else
        {
            this.getEulerRotation(this.rotate).lerp(other.getEulerRotation(new Vector3f()), factor);
            this.rotationMode = RotationMode.EULER;
        }
    }

    /** Adds the other's rotation on top of this one. */
    public void addRotation(PoseTransform other)
    {
        if (this.rotationMode == RotationMode.QUATERNION && other.rotationMode == RotationMode.QUATERNION)
        {
            this.quat.mul(other.quat);
        }
        else
        {
            this.getEulerRotation(this.rotate).add(other.getEulerRotation(new Vector3f()));
            this.rotationMode = RotationMode.EULER;
        }
    }

    @Override
    protected Transform create()
    {
        return new PoseTransform();
    }
}

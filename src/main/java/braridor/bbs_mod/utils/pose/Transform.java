package braridor.bbs_mod.utils.pose;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Verschiebung, Skalierung und Drehung (Grad) eines Knochens oder einer Gruppe.
 */
public class Transform
{
    public final Vector3f translate = new Vector3f();
    public final Vector3f scale = new Vector3f(1, 1, 1);
    public final Vector3f rotate = new Vector3f();
    public final Vector3f pivot = new Vector3f();
    /** Drehung im Quaternion-Modus. */
    public final Quaternionf quat = new Quaternionf();
    public RotationMode rotationMode = RotationMode.EULER;

    public Transform copy()
    {
        Transform transform = this.create();

        transform.copy(this);

        return transform;
    }

    /** Takes over all values of the other transform. */
    public void copy(Transform transform)
    {
        this.translate.set(transform.translate);
        this.scale.set(transform.scale);
        this.rotate.set(transform.rotate);
        this.pivot.set(transform.pivot);
        this.quat.set(transform.quat);
        this.rotationMode = transform.rotationMode;
    }

    /** Back to no translation, rotation or pivot and a scale of 1. */
    /** Whether the transform moves, turns and scales nothing. */
    public boolean isDefault()
    {
        return this.translate.lengthSquared() == 0F && this.rotate.lengthSquared() == 0F && this.pivot.lengthSquared() == 0F
            && this.scale.x == 1F && this.scale.y == 1F && this.scale.z == 1F && this.quat.equals(new Quaternionf());
    }

    public void identity()
    {
        this.copy(new Transform());
    }

    /** An empty transform of this kind. */
    protected Transform create()
    {
        return new Transform();
    }

    public enum RotationMode
    {
        EULER, QUATERNION
    }
}

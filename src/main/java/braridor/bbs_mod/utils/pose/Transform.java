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

        transform.translate.set(this.translate);
        transform.scale.set(this.scale);
        transform.rotate.set(this.rotate);
        transform.pivot.set(this.pivot);
        transform.quat.set(this.quat);
        transform.rotationMode = this.rotationMode;

        return transform;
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

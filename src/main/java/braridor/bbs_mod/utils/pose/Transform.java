package braridor.bbs_mod.utils.pose;

import org.joml.Vector3f;

/**
 * Verschiebung, Skalierung und Drehung (Grad) eines Knochens oder einer Gruppe.
 */
public class Transform
{
    public final Vector3f translate = new Vector3f();
    public final Vector3f scale = new Vector3f(1, 1, 1);
    public final Vector3f rotate = new Vector3f();

    public Transform copy()
    {
        Transform transform = this.create();

        transform.translate.set(this.translate);
        transform.scale.set(this.scale);
        transform.rotate.set(this.rotate);

        return transform;
    }

    /** An empty transform of this kind. */
    protected Transform create()
    {
        return new Transform();
    }
}

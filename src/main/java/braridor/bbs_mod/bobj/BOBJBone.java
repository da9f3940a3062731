package braridor.bbs_mod.bobj;

import braridor.bbs_mod.utils.pose.Transform;

/**
 * Knochen eines BOBJ-Skeletts mit seiner animierten Transformation.
 */
public class BOBJBone
{
    public final String name;
    public final Transform transform = new Transform();

    public BOBJBone(String name)
    {
        this.name = name;
    }
}

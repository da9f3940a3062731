package braridor.bbs_mod.cubic.data.model;

import braridor.bbs_mod.utils.pose.Transform;

/**
 * Gruppe eines kubischen Modells: Ausgangs- und aktuelle Transformation.
 */
public class ModelGroup
{
    public final String id;
    public final Transform initial = new Transform();
    public final Transform current = new Transform();

    public ModelGroup(String id)
    {
        this.id = id;
    }
}

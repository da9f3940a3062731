package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.utils.pose.Transform;

/**
 * Gruppe eines kubischen Modells: Ausgangs- und aktuelle Transformation.
 */
public class ModelGroup
{
    public final String id;
    public final Transform initial = new Transform();
    public final Transform current = new Transform();
    public final List<ModelGroup> children = new ArrayList<>();
    public final List<ModelCube> cubes = new ArrayList<>();
    public final List<ModelMesh> meshes = new ArrayList<>();
    /** The group's place in the model's bone list (its row in the bone matrices). */
    public int index;

    public ModelGroup(String id)
    {
        this.id = id;
    }
}

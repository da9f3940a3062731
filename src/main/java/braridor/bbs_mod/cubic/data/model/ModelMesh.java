package braridor.bbs_mod.cubic.data.model;

import org.joml.Vector3f;

/**
 * A free mesh of a cubic model, turned by rotate (degrees) about its origin.
 */
public class ModelMesh
{
    public final Vector3f origin = new Vector3f();
    public final Vector3f rotate = new Vector3f();
    public final ModelMeshData baseData = new ModelMeshData();
}

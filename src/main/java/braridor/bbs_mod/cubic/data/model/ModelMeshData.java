package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * The points of a mesh.
 */
public class ModelMeshData
{
    public final List<Vector3f> vertices = new ArrayList<>();
}

package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * The points of a mesh (pixels), every three a triangle, with their texture coordinates.
 */
public class ModelMeshData
{
    public final List<Vector3f> vertices = new ArrayList<>();
    public final List<Vector2f> uvs = new ArrayList<>();
}

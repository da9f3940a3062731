package braridor.bbs_mod.cubic.data.model;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * A corner of a face: its position (blocks) and texture coordinate.
 */
public class ModelVertex
{
    public final Vector3f vertex = new Vector3f();
    public final Vector2f uv = new Vector2f();
}

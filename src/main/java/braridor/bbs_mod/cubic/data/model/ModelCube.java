package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * A box of a cubic model: its lowest corner and size, grown by inflate on every side, turned by
 * rotate (degrees) about pivot.
 */
public class ModelCube
{
    public final Vector3f origin = new Vector3f();
    public final Vector3f size = new Vector3f();
    public final Vector3f pivot = new Vector3f();
    public final Vector3f rotate = new Vector3f();
    public float inflate;
    /** The box's faces, corners in blocks. */
    public final List<ModelQuad> quads = new ArrayList<>();
}

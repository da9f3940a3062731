package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * One face of a cube: its corners in order and the direction it faces.
 */
public class ModelQuad
{
    public final List<ModelVertex> vertices = new ArrayList<>();
    public final Vector3f normal = new Vector3f();
}

// Stand-in for the physics mod's body mesh (optional mod; not rebuilt): the positions, triangle indices and offset put into it.
package net.diebuddies.physics;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class Mesh
{
    public List<Vector3f> positions = new ArrayList<>();
    public IntList indices = new IntArrayList();
    public Vector3f offset = new Vector3f();
}

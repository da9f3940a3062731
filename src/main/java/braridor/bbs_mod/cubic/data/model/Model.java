package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A cubic model: a tree of groups holding cubes and meshes (sizes in pixels, 16 to a block).
 */
public class Model
{
    public final List<ModelGroup> topGroups = new ArrayList<>();
}

/*
 * Holds a cubic model as a tree of groups and builds it from the editor's map data. fromData first
 * makes a group for every name, then links each group to its parent and reads its transform, cubes
 * and meshes, and finally calls initialize. getAllGroups walks the tree depth first, so parents
 * come before their children. initialize numbers the groups in that order, while resetPose and
 * applyPose set each group's current transform from its initial one.
 */
package braridor.bbs_mod.cubic.data.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * A cubic model: a tree of groups holding cubes and meshes (sizes in pixels, 16 to a block).
 */
public class Model implements IModel
{
    public final List<ModelGroup> topGroups = new ArrayList<>();

    /**
     * The editor's own model data (the "model" of a .bbs.json): "texture" [width, height] and
     * "groups" by name, each with its "parent" (empty: a top group), "pivot", "rotate", "scale",
     * "cubes" ("origin", "size", "pivot", "rotate", "inflate", box "uv" [u, v], "mirror") and
     * "meshes" ("origin", "rotate", "vertices" x, y, z per point, "uvs" u, v per point); pixels.
     */
    public static Model fromData(MapType data)
    {
        Model model = new Model();
        ListType textur = data.getList("texture");
        // Without a "texture" list the texture counts as 64 by 64 pixels. generateQuads divides
        // the box's pixel rectangles by these sizes to get texture coordinates.
        float breite = textur == null ? 64F : textur.getFloat(0);
        float hoehe = textur == null ? 64F : textur.getFloat(1);
        MapType groups = data.getMap("groups");
        Map<String, ModelGroup> gruppen = new LinkedHashMap<>();

        // Every group is made before any is linked, so a group may name a parent that is listed
        // after it. The LinkedHashMap keeps the data's order, and that order sets the order of
        // topGroups and of each children list.
        for (String name : groups.keys())
        {
            gruppen.put(name, new ModelGroup(name));
        }

        for (ModelGroup group : gruppen.values())
        {
            MapType g = groups.getMap(group.id);
            String parent = g.getString("parent");

            vektor(g.getList("pivot"), group.initial.translate);
            vektor(g.getList("rotate"), group.initial.rotate);
            vektor(g.getList("scale"), group.initial.scale);

            // An empty parent makes a top group. A parent name that is not among the groups stops
            // the whole load with an exception.
            if (parent.isEmpty())
            {
                model.topGroups.add(group);
            }
            else if (gruppen.containsKey(parent))
            {
                gruppen.get(parent).children.add(group);
            }
            else
            {
                throw new IllegalArgumentException("Group " + group.id + " names a parent " + parent + " that isn't there");
            }

            for (BaseType c : liste(g.getList("cubes")))
            {
                MapType w = (MapType) c;
                ModelCube cube = new ModelCube();
                ListType uv = w.getList("uv");

                vektor(w.getList("origin"), cube.origin);
                vektor(w.getList("size"), cube.size);
                vektor(w.getList("pivot"), cube.pivot);
                vektor(w.getList("rotate"), cube.rotate);
                cube.inflate = w.getFloat("inflate");
                // origin, size and inflate are set first because generateQuads reads them. A
                // missing "uv" lays the box out from texture corner (0, 0).
                cube.generateQuads(ModelCube.boxUV(uv == null ? 0F : uv.getFloat(0), uv == null ? 0F : uv.getFloat(1), cube.size, w.getBool("mirror")), breite, hoehe);
                group.cubes.add(cube);
            }

            for (BaseType m : liste(g.getList("meshes")))
            {
                MapType n = (MapType) m;
                ModelMesh mesh = new ModelMesh();
                ListType punkte = n.getList("vertices");
                ListType uvs = n.getList("uvs");

                vektor(n.getList("origin"), mesh.origin);
                vektor(n.getList("rotate"), mesh.rotate);

                // Points are read three floats at a time, and a trailing one or two floats are
                // dropped. A point's UV sits at two floats per point: the point starting at float
                // 6 is point 2, so its UV is floats 4 and 5. Without "uvs", every point gets (0,
                // 0).
                for (int i = 0; punkte != null && i + 2 < punkte.size(); i += 3)
                {
                    mesh.baseData.vertices.add(new Vector3f(punkte.getFloat(i), punkte.getFloat(i + 1), punkte.getFloat(i + 2)));
                    mesh.baseData.uvs.add(uvs == null ? new Vector2f() : new Vector2f(uvs.getFloat(i / 3 * 2), uvs.getFloat(i / 3 * 2 + 1)));
                }

                group.meshes.add(mesh);
            }
        }

        model.initialize();

        return model;
    }

    /**
     * A null list leaves out unchanged, so a missing pivot, rotate, scale, origin or size keeps
     * the value already in the vector.
     */
    private static void vektor(ListType list, Vector3f out)
    {
        if (list != null)
        {
            out.set(list.getFloat(0), list.getFloat(1), list.getFloat(2));
        }
    }

    /**
     * Turns a possibly null list into an empty Java list, so absent "cubes" or "meshes" simply add
     * nothing.
     */
    private static List<BaseType> liste(ListType list)
    {
        List<BaseType> elemente = new ArrayList<>();

        for (int i = 0; list != null && i < list.size(); i++)
        {
            elemente.add(list.get(i));
        }

        return elemente;
    }

    /** Numbers the groups (parents first) and puts each at its rest transform. */
    public void initialize()
    {
        // The index is the group's place in depth-first order, which ModelInstance uses to pick
        // the group's row of matrices. These indices match the tree only as it was when this ran.
        List<ModelGroup> groups = this.getAllGroups();

        for (int i = 0; i < groups.size(); i++)
        {
            groups.get(i).index = i;
            groups.get(i).current.copy(groups.get(i).initial);
        }
    }

    /** The group of that name; null without one. */
    public ModelGroup getGroup(String id)
    {
        // Searches depth first, so if two groups share a name, the one met first wins.
        for (ModelGroup group : this.getAllGroups())
        {
            if (group.id.equals(id))
            {
                return group;
            }
        }

        return null;
    }

    @Override
    public List<BOBJBone> getAllBOBJBones()
    {
        return Collections.emptyList();
    }

    /** Every group, parents before their children. */
    @Override
    public List<ModelGroup> getAllGroups()
    {
        List<ModelGroup> groups = new ArrayList<>();

        for (ModelGroup group : this.topGroups)
        {
            this.sammeln(group, groups);
        }

        return groups;
    }

    private void sammeln(ModelGroup group, List<ModelGroup> groups)
    {
        groups.add(group);

        for (ModelGroup child : group.children)
        {
            this.sammeln(child, groups);
        }
    }

    @Override
    public void resetPose()
    {
        for (ModelGroup group : this.getAllGroups())
        {
            group.current.copy(group.initial);
        }
    }

    /** The pose moves, turns and scales each named group on top of its rest transform. */
    @Override
    public void applyPose(Pose pose)
    {
        // Groups the pose does not name keep whatever current transform they already have, so
        // calling resetPose first clears an earlier pose. For example, rest rotate (0, 90, 0) plus
        // pose (0, 10, 0) gives (0, 100, 0), and rest scale 2 times pose scale 0.5 gives 1.
        for (ModelGroup group : this.getAllGroups())
        {
            PoseTransform transform = pose.transforms.get(group.id);

            if (transform != null)
            {
                group.current.translate.set(group.initial.translate).add(transform.translate);
                group.current.rotate.set(group.initial.rotate).add(transform.rotate);
                group.current.scale.set(group.initial.scale).mul(transform.scale);
            }
        }
    }
}

/*
 * Loads a bedrock geometry in two passes over its bone list. The first pass makes a group per
 * bone, keyed by name, with its pivot, its turn and its cubes. The second pass attaches each group
 * to its parent or to the top groups, so a parent may come after its child in the list. The
 * texture size comes from "description" or from older keys directly on the entry, with 64 as the
 * default, and every cube's UV is scaled by it.
 */
package braridor.bbs_mod.cubic.model.loaders;

import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.data.types.ListType;
import braridor.bbs_mod.data.types.MapType;

import org.joml.Vector3f;

/**
 * Reads the first geometry of a bedrock .geo.json ("minecraft:geometry" list, or the older
 * "geometry.NAME" entry) into a cubic model: bones become groups, their cubes boxes with box or
 * per-face UV. Bedrock's x axis is mirrored, so x positions and the x and y turns change sign.
 */
public class GeoModelLoader
{
    /**
     * Index f of a per-face UV array belongs to the face name at index f here.
     */
    private static final String[] SEITEN = {"north", "east", "south", "west", "up", "down"};

    public static Model load(MapType root)
    {
        MapType geometrie = null;
        ListType liste = root.getList("minecraft:geometry");

        if (liste != null)
        {
            // Only the first entry of the list is read.
            geometrie = liste.getMap(0);
        }
        else
        {
            for (String key : root.keys())
            {
                // The null check keeps the first matching key in the order root.keys() yields
                // them.
                if (key.startsWith("geometry.") && geometrie == null)
                {
                    geometrie = root.getMap(key);
                }
            }
        }

        MapType beschreibung = geometrie.has("description") ? geometrie.getMap("description") : geometrie;
        // The newer key is tried first, then the older spelling, then 64.
        float breite = beschreibung.getFloat("texture_width", beschreibung.getFloat("texturewidth", 64F));
        float hoehe = beschreibung.getFloat("texture_height", beschreibung.getFloat("textureheight", 64F));
        ListType bones = geometrie.getList("bones");
        Map<String, ModelGroup> gruppen = new HashMap<>();
        Model model = new Model();

        for (int i = 0; bones != null && i < bones.size(); i++)
        {
            MapType bone = bones.getMap(i);
            ModelGroup group = new ModelGroup(bone.getString("name"));
            ListType cubes = bone.getList("cubes");

            gruppen.put(group.id, group);
            punkt(bone.getList("pivot"), group.initial.translate);
            drehung(bone.getList("rotation"), group.initial.rotate);

            for (int c = 0; cubes != null && c < cubes.size(); c++)
            {
                group.cubes.add(cube(cubes.getMap(c), bone, breite, hoehe));
            }
        }

        for (int i = 0; bones != null && i < bones.size(); i++)
        {
            MapType bone = bones.getMap(i);
            // A parent name not among the groups puts the group at the top.
            ModelGroup parent = gruppen.get(bone.getString("parent"));
            ModelGroup group = gruppen.get(bone.getString("name"));

            (parent == null ? model.topGroups : parent.children).add(group);
        }

        model.initialize();

        return model;
    }

    private static ModelCube cube(MapType data, MapType bone, float breite, float hoehe)
    {
        ModelCube cube = new ModelCube();
        ListType origin = data.getList("origin");
        float[][] uv;

        cube.size.set(data.getList("size").getFloat(0), data.getList("size").getFloat(1), data.getList("size").getFloat(2));
        // Mirroring x flips the box's span: with origin.x = 2 and size 4 the box covered 2..6, so
        // its new min corner is −6 and it covers −6..−2.
        cube.origin.set(-origin.getFloat(0) - cube.size.x, origin.getFloat(1), origin.getFloat(2));
        // A cube without its own inflate uses its bone's.
        cube.inflate = data.getFloat("inflate", bone.getFloat("inflate"));
        punkt(data.getList("pivot"), cube.pivot);
        drehung(data.getList("rotation"), cube.rotate);

        // A map under "uv" gives per-face UV; faces it lacks leave null in uv.
        if (data.get("uv") instanceof MapType seiten)
        {
            uv = new float[6][];

            for (int f = 0; f < 6; f++)
            {
                MapType seite = seiten.getMap(SEITEN[f]);

                if (seite != null)
                {
                    ListType a = seite.getList("uv");
                    ListType b = seite.getList("uv_size");

                    // Converts offset and size to corner pairs: uv [0, 16] with uv_size [8, 8]
                    // gives {0, 16, 8, 24}.
                    uv[f] = new float[] {a.getFloat(0), a.getFloat(1), a.getFloat(0) + b.getFloat(0), a.getFloat(1) + b.getFloat(1)};
                }
            }
        }
        else
        {
            ListType a = data.getList("uv");

            // Box UV starts at the "uv" offset, or (0, 0) without one; mirror falls back to the
            // bone's flag.
            uv = ModelCube.boxUV(a == null ? 0F : a.getFloat(0), a == null ? 0F : a.getFloat(1), cube.size, data.getBool("mirror", bone.getBool("mirror")));
        }

        cube.generateQuads(uv, breite, hoehe);

        return cube;
    }

    private static void punkt(ListType list, Vector3f out)
    {
        if (list != null)
        {
            // Points negate x; a missing list leaves out unchanged.
            out.set(-list.getFloat(0), list.getFloat(1), list.getFloat(2));
        }
    }

    private static void drehung(ListType list, Vector3f out)
    {
        if (list != null)
        {
            // Turns negate x and y and keep z.
            out.set(-list.getFloat(0), -list.getFloat(1), list.getFloat(2));
        }
    }
}

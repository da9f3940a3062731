package braridor.bbs_mod.cubic.model.loaders;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.data.model.ModelMesh;
import braridor.bbs_mod.data.types.MapType;

import org.joml.Vector2f;
import org.joml.Vector3f;

/**
 * Reads a Wavefront OBJ into a cubic model: each object or group ("o", "g") a group with one mesh
 * (a block to a unit). The pivot sidecar's groups give their pivots and parents.
 */
public class ObjModelLoader
{
    /** The OBJ text as a model; sidecar is the .bbs.json's "model" (or null). */
    public static Model load(String text, MapType sidecar)
    {
        Model model = sidecar == null ? new Model() : Model.fromData(sidecar);
        List<Vector3f> punkte = new ArrayList<>();
        List<Vector2f> uvs = new ArrayList<>();
        ModelMesh mesh = null;

        for (String zeile : text.split("\r?\n"))
        {
            int kommentar = zeile.indexOf('#');
            String[] t = (kommentar >= 0 ? zeile.substring(0, kommentar) : zeile).trim().split("\\s+");

            switch (t[0])
            {
                case "v" -> punkte.add(new Vector3f(Float.parseFloat(t[1]), Float.parseFloat(t[2]), Float.parseFloat(t[3])).mul(16F));
                case "vt" -> uvs.add(new Vector2f(Float.parseFloat(t[1]), 1F - Float.parseFloat(t[2])));
                case "o", "g" -> mesh = meshOf(model, t.length > 1 ? t[1] : "obj");
                case "f" ->
                {
                    if (mesh == null)
                    {
                        mesh = meshOf(model, "obj");
                    }

                    for (int i = 2; i + 1 < t.length; i++)
                    {
                        ecke(mesh, t[1], punkte, uvs);
                        ecke(mesh, t[i], punkte, uvs);
                        ecke(mesh, t[i + 1], punkte, uvs);
                    }
                }
                default ->
                {}
            }
        }

        model.initialize();

        return model;
    }

    /** A new mesh in the group of that name (a new top group if the sidecar has none). */
    private static ModelMesh meshOf(Model model, String name)
    {
        ModelGroup group = model.getGroup(name);
        ModelMesh mesh = new ModelMesh();

        if (group == null)
        {
            model.topGroups.add(group = new ModelGroup(name));
        }

        group.meshes.add(mesh);

        return mesh;
    }

    /** One corner "P/T/N" (indices from 1, negative from the end). */
    private static void ecke(ModelMesh mesh, String text, List<Vector3f> punkte, List<Vector2f> uvs)
    {
        String[] teile = text.split("/", -1);

        mesh.baseData.vertices.add(new Vector3f(punkte.get(index(teile[0], punkte.size()))));
        mesh.baseData.uvs.add(teile.length > 1 && !teile[1].isEmpty() ? new Vector2f(uvs.get(index(teile[1], uvs.size()))) : new Vector2f());
    }

    private static int index(String text, int anzahl)
    {
        int i = Integer.parseInt(text);

        return i < 0 ? anzahl + i : i - 1;
    }
}

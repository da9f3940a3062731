/*
 * Turns glTF bytes into BOBJ data. It first gives every node a unique name and a rest matrix: the
 * node's global transform, or for a skin joint the inverse of its inverse bind matrix. It then
 * adds one bone per node, and each triangle primitive of a node's meshes appends its vertices, UVs
 * and normals to shared lists in lockstep. Each primitive also adds a new mesh whose faces index
 * those lists. initArmature runs once, after all bones are added.
 */
package braridor.bbs_mod.cubic.model.loaders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJArmature;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.bobj.BOBJLoader;

import de.javagl.jgltf.model.AccessorByteData;
import de.javagl.jgltf.model.AccessorData;
import de.javagl.jgltf.model.AccessorFloatData;
import de.javagl.jgltf.model.AccessorIntData;
import de.javagl.jgltf.model.AccessorModel;
import de.javagl.jgltf.model.AccessorShortData;
import de.javagl.jgltf.model.GltfModel;
import de.javagl.jgltf.model.MeshModel;
import de.javagl.jgltf.model.MeshPrimitiveModel;
import de.javagl.jgltf.model.NodeModel;
import de.javagl.jgltf.model.SkinModel;
import de.javagl.jgltf.model.io.GltfModelReader;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Reads a glTF (.gltf with embedded buffers, or .glb) into the data of a BOBJ model: every node
 * is a bone (a skin's joints at their bind pose), the triangles of each mesh are weighted to
 * their skin's joints, or wholly to their own node (a unit to a block).
 */
public class GltfModelLoader
{
    /**
     * glTF primitive mode 4 is TRIANGLES; primitives in any other mode are skipped.
     */
    private static final int DREIECKE = 4;

    public static BOBJLoader.BOBJData load(byte[] bytes) throws IOException
    {
        GltfModel gltf = new GltfModelReader().readWithoutReferences(new ByteArrayInputStream(bytes));
        BOBJLoader.BOBJData data = new BOBJLoader.BOBJData();
        List<NodeModel> nodes = gltf.getNodeModels();
        Map<NodeModel, String> namen = new HashMap<>();
        Map<NodeModel, Matrix4f> ruhe = new HashMap<>();

        for (int i = 0; i < nodes.size(); i++)
        {
            String name = nodes.get(i).getName();

            // A missing, empty or already used name becomes "node" plus the node's index; two
            // nodes named "arm" at 1 and 3 yield "arm" and "node3".
            namen.put(nodes.get(i), name == null || name.isEmpty() || namen.containsValue(name) ? "node" + i : name);
            ruhe.put(nodes.get(i), new Matrix4f().set(nodes.get(i).computeGlobalTransform(null)));
        }

        for (SkinModel skin : gltf.getSkinModels())
        {
            for (int j = 0; j < skin.getJoints().size(); j++)
            {
                // Joints overwrite the global transform with their bind pose; a node that is a
                // joint in several skins keeps the last skin's matrix.
                ruhe.put(skin.getJoints().get(j), new Matrix4f().set(skin.getInverseBindMatrix(j, null)).invert());
            }
        }

        data.armature = new BOBJArmature("armature");

        for (NodeModel node : nodes)
        {
            BOBJBone bone = new BOBJBone(namen.get(node));

            // Root nodes get an empty parent name.
            bone.parent = node.getParent() == null ? "" : namen.get(node.getParent());
            bone.boneMat.set(ruhe.get(node));
            data.armature.addBone(bone);

            for (MeshModel mesh : node.getMeshModels())
            {
                for (MeshPrimitiveModel primitive : mesh.getMeshPrimitiveModels())
                {
                    if (primitive.getMode() == DREIECKE)
                    {
                        // Meshes without a name take their node's name; primitiv adds a running
                        // number.
                        primitiv(data, primitive, node, namen, mesh.getName() == null ? namen.get(node) : mesh.getName());
                    }
                }
            }
        }

        data.armature.initArmature();

        return data;
    }

    private static void primitiv(BOBJLoader.BOBJData data, MeshPrimitiveModel primitive, NodeModel node, Map<NodeModel, String> namen, String name)
    {
        SkinModel skin = node.getSkinModel();
        /* A skinned mesh is placed by its joints alone */
        Matrix4f matrix = skin == null ? new Matrix4f().set(node.computeGlobalTransform(null)) : new Matrix4f();
        Map<String, AccessorModel> attribute = primitive.getAttributes();
        AccessorModel positionen = attribute.get("POSITION");
        AccessorModel normalen = attribute.get("NORMAL");
        AccessorModel uvs = attribute.get("TEXCOORD_0");
        AccessorModel gelenke = attribute.get("JOINTS_0");
        AccessorModel gewichte = attribute.get("WEIGHTS_0");
        // basis is where this primitive's vertices start in the shared lists, and every face index
        // is offset by it.
        int basis = data.vertices.size();
        Vector3f v = new Vector3f();

        for (int i = 0; i < positionen.getCount(); i++)
        {
            matrix.transformPosition(v.set(wert(positionen, i, 0), wert(positionen, i, 1), wert(positionen, i, 2)));

            BOBJLoader.Vertex vertex = new BOBJLoader.Vertex(v.x, v.y, v.z);

            if (skin != null && gelenke != null && gewichte != null)
            {
                // Up to four joint influences per vertex; zero weights are skipped, and merge sums
                // two slots that name the same joint.
                for (int k = 0; k < 4; k++)
                {
                    float gewicht = wert(gewichte, i, k);

                    if (gewicht > 0F)
                    {
                        vertex.weights.merge(namen.get(skin.getJoints().get((int) wert(gelenke, i, k))), gewicht, Float::sum);
                    }
                }
            }
            else
            {
                // Without a skin, or without joint or weight data, the vertex follows its own node
                // fully.
                vertex.weights.put(namen.get(node), 1F);
            }

            data.vertices.add(vertex);
            // Missing UVs become (0, 0) and missing normals (0, 1, 0), so the lists stay the same
            // length as vertices.
            data.textures.add(uvs == null ? new float[2] : new float[] {wert(uvs, i, 0), wert(uvs, i, 1)});

            if (normalen != null)
            {
                // Normals take the matrix without translation and are renormalized; v can be
                // reused because the vertex already holds its position.
                matrix.transformDirection(v.set(wert(normalen, i, 0), wert(normalen, i, 1), wert(normalen, i, 2))).normalize();
            }

            data.normals.add(normalen == null ? new float[] {0F, 1F, 0F} : new float[] {v.x, v.y, v.z});
        }

        BOBJLoader.BOBJMesh mesh = new BOBJLoader.BOBJMesh(name + "_" + data.meshes.size());
        AccessorModel indizes = primitive.getIndices();
        // Without indices, consecutive vertices form the triangles.
        int ecken = indizes == null ? positionen.getCount() : indizes.getCount();

        // A trailing incomplete triangle is dropped: 7 corners give 2 triangles.
        for (int e = 0; e + 2 < ecken; e += 3)
        {
            BOBJLoader.IndexGroup[] ecke = new BOBJLoader.IndexGroup[3];

            for (int k = 0; k < 3; k++)
            {
                ecke[k] = new BOBJLoader.IndexGroup();
                ecke[k].idxPos = basis + (indizes == null ? e + k : (int) wert(indizes, e + k, 0));
                // Texture and normal indices equal the position index, since the three lists grow
                // together.
                ecke[k].idxTextCoord = ecke[k].idxPos;
                ecke[k].idxVecNormal = ecke[k].idxPos;
            }

            mesh.faces.add(new BOBJLoader.Face(ecke));
        }

        data.meshes.add(mesh);
    }

    /** One component of an element; normalized integers scaled to 0..1. */
    private static float wert(AccessorModel accessor, int element, int komponente)
    {
        AccessorData data = accessor.getAccessorData();

        // Float data is returned as it is, while normalized integers are divided by their maximum,
        // so a normalized byte of 255 reads as 1.0.
        if (data instanceof AccessorFloatData f)
        {
            return f.get(element, komponente);
        }

        float zahl;
        float hoechst;

        if (data instanceof AccessorByteData b)
        {
            zahl = b.getInt(element, komponente);
            hoechst = 255F;
        }
        else if (data instanceof AccessorShortData s)
        {
            zahl = s.getInt(element, komponente);
            hoechst = 65535F;
        }
        else
        {
            // Any other data is read as int data and never scaled.
            zahl = ((AccessorIntData) data).get(element, komponente);
            hoechst = 1F;
        }

        return accessor.isNormalized() ? zahl / hoechst : zahl;
    }
}

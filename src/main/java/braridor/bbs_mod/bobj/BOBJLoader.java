/*
 * Reads .bobj text line by line into one BOBJData, with shared vertex, texture and normal lists,
 * meshes of triangles, an armature and IK chains, and initialises the armature once every line is
 * read. Face indices point into the shared lists, so a face can use positions declared under
 * another mesh. compile then turns each mesh into flat arrays with one entry per triangle corner.
 * It copies data rather than sharing corners, so the index array just counts up from 0.
 */
package braridor.bbs_mod.bobj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Liest .bobj-Text: Meshes mit Knochengewichten, ein Skelett und eingebettete IK-Ketten. Zeilen
 * (Leerzeichen-getrennt, {@code #} leitet einen Kommentar ein; Indizes ab 1):
 * <pre>
 * o NAME                            neues Mesh
 * v X Y Z                           Position
 * vw KNOCHEN GEWICHT [...]          Gewichte der zuletzt gelesenen Position
 * vt U V                            Texturkoordinate
 * vn X Y Z                          Normale
 * f P/T/N P/T/N P/T/N [...]         Flaeche (Vielecke werden gefaechert)
 * arm_name NAME                     Skelett
 * arm_bone NAME ELTER LAENGE M00 .. M33   Knochen, ELTER "-" = Wurzel, Ruhematrix zeilenweise
 * arm_ik SPITZE ZIEL KETTE POL WINKEL GEWICHT SPITZENDREHUNG DEHNEN
 * </pre>
 */
public class BOBJLoader
{
    public static BOBJData readData(String text)
    {
        BOBJData data = new BOBJData();
        BOBJMesh mesh = null;

        // Comments are cut off before splitting. A blank or comment-only line yields the single
        // token "", which, like any unknown keyword, falls through to the default and is ignored.
        for (String zeile : text.split("\r?\n"))
        {
            int kommentar = zeile.indexOf('#');
            String[] t = (kommentar >= 0 ? zeile.substring(0, kommentar) : zeile).trim().split("\\s+");

            switch (t[0])
            {
                // The assignment makes the new mesh current, so the faces that follow are added to
                // it.
                case "o" -> data.meshes.add(mesh = new BOBJMesh(t[1]));
                case "v" -> data.vertices.add(new Vertex(zahl(t, 1), zahl(t, 2), zahl(t, 3)));
                case "vw" ->
                {
                    // Weights attach to the most recently read "v" line. Tokens come in
                    // name/weight pairs; an odd trailing token is skipped by the i + 1 < t.length
                    // bound, and a repeated bone name keeps the last weight.
                    Vertex v = data.vertices.get(data.vertices.size() - 1);

                    for (int i = 1; i + 1 < t.length; i += 2)
                    {
                        v.weights.put(t[i], zahl(t, i + 1));
                    }
                }
                case "vt" -> data.textures.add(new float[] {zahl(t, 1), zahl(t, 2)});
                case "vn" -> data.normals.add(new float[] {zahl(t, 1), zahl(t, 2), zahl(t, 3)});
                case "f" ->
                {
                    // Faces read before any "o" line go into an implicit mesh named "mesh".
                    if (mesh == null)
                    {
                        data.meshes.add(mesh = new BOBJMesh("mesh"));
                    }

                    // Fans the polygon around its first corner: for "f a b c d", i = 2 adds (a, b,
                    // c) and i = 3 adds (a, c, d). A face with fewer than three corners adds
                    // nothing.
                    for (int i = 2; i + 1 < t.length; i++)
                    {
                        mesh.faces.add(new Face(gruppe(t[1]), gruppe(t[i]), gruppe(t[i + 1])));
                    }
                }
                case "arm_name" -> data.armature = new BOBJArmature(t[1]);
                case "arm_bone" ->
                {
                    BOBJBone bone = new BOBJBone(t[1]);
                    float[] m = new float[16];

                    // The sixteen matrix values are tokens 4 to 19, after name, parent and length,
                    // written row by row.
                    for (int i = 0; i < 16; i++)
                    {
                        m[i] = zahl(t, 4 + i);
                    }

                    bone.parent = t[2].equals("-") ? "" : t[2];
                    bone.restLength = zahl(t, 3);
                    // JOML's set(float[]) reads column by column, so the transpose turns the
                    // row-wise file order into the intended matrix.
                    bone.boneMat.set(m).transpose();

                    // Bones read before any arm_name line go into a default armature named
                    // "armature". A later arm_name line puts a new armature in its place.
                    if (data.armature == null)
                    {
                        data.armature = new BOBJArmature("armature");
                    }

                    data.armature.addBone(bone);
                }
                case "arm_ik" -> data.ikChains.add(BOBJIKChain.parse(t));
                default ->
                {}
            }
        }

        // Parents are linked only here, after all bones are read, so a bone may name a parent that
        // appears later in the file.
        if (data.armature != null)
        {
            data.armature.initArmature();
        }

        return data;
    }

    /**
     * Je Mesh die Eckdaten der Dreiecke: Position, Texturkoordinate, Normale und die vier
     * staerksten Knochengewichte (normiert, Knochenindex -1 = leer).
     */
    public static Map<String, CompiledData> compile(BOBJData data)
    {
        Map<String, CompiledData> meshes = new LinkedHashMap<>();

        for (BOBJMesh mesh : data.meshes)
        {
            // Each face is a triangle, so a mesh has exactly three corners per face.
            int ecken = mesh.faces.size() * 3;
            float[] pos = new float[ecken * 3];
            float[] uv = new float[ecken * 2];
            float[] norm = new float[ecken * 3];
            float[] weight = new float[ecken * 4];
            int[] bones = new int[ecken * 4];
            int[] indices = new int[ecken];
            int e = 0;

            // -1 marks unused influence slots. Their weights stay 0, so a corner with no valid
            // weights has all four slots empty.
            java.util.Arrays.fill(bones, -1);

            for (Face face : mesh.faces)
            {
                for (IndexGroup g : face.idxGroups)
                {
                    Vertex v = data.vertices.get(g.idxPos);

                    pos[e * 3] = v.x;
                    pos[e * 3 + 1] = v.y;
                    pos[e * 3 + 2] = v.z;

                    // Without a texture or normal index, the corner keeps zeros in those arrays.
                    if (g.idxTextCoord >= 0)
                    {
                        System.arraycopy(data.textures.get(g.idxTextCoord), 0, uv, e * 2, 2);
                    }

                    if (g.idxVecNormal >= 0)
                    {
                        System.arraycopy(data.normals.get(g.idxVecNormal), 0, norm, e * 3, 3);
                    }

                    gewichte(v, data.armature, weight, bones, e * 4);
                    indices[e] = e;
                    e++;
                }
            }

            meshes.put(mesh.name, new CompiledData(pos, uv, norm, weight, bones, indices, mesh));
        }

        return meshes;
    }

    private static void gewichte(Vertex v, BOBJArmature armature, float[] weight, int[] bones, int p)
    {
        List<Map.Entry<String, Float>> liste = new ArrayList<>(v.weights.entrySet());

        // Drops weights for bones the armature lacks and weights of zero or less. With no armature
        // every entry is dropped, which also keeps the later armature.bones lookup from running.
        liste.removeIf(x -> armature == null || !armature.bones.containsKey(x.getKey()) || x.getValue() <= 0F);
        // Sorts by weight, largest first, so the loops below keep the four strongest.
        liste.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));

        float summe = 0F;

        // The kept weights are normalised to sum to 1. For example, 0.5, 0.3, 0.2, 0.1 and 0.1
        // keep the first four, with sum 1.1, giving about 0.455, 0.273, 0.182 and 0.091. The sum
        // is positive whenever the list is non-empty, because only positive weights remain.
        for (int k = 0; k < 4 && k < liste.size(); k++)
        {
            summe += liste.get(k).getValue();
        }

        for (int k = 0; k < 4 && k < liste.size(); k++)
        {
            weight[p + k] = liste.get(k).getValue() / summe;
            // Stores the bone's index, which initArmature assigned as its position in
            // parent-before-child order.
            bones[p + k] = armature.bones.get(liste.get(k).getKey()).index;
        }
    }

    private static IndexGroup gruppe(String text)
    {
        // A limit of -1 keeps empty parts, so "3//5" splits into "3", "" and "5": position 2, no
        // texture, normal 4. A plain "3" sets only the position.
        String[] teile = text.split("/", -1);
        IndexGroup g = new IndexGroup();

        g.idxPos = Integer.parseInt(teile[0]) - 1;
        g.idxTextCoord = teile.length > 1 && !teile[1].isEmpty() ? Integer.parseInt(teile[1]) - 1 : -1;
        g.idxVecNormal = teile.length > 2 && !teile[2].isEmpty() ? Integer.parseInt(teile[2]) - 1 : -1;

        return g;
    }

    /**
     * A missing token or a non-number throws, which aborts the whole readData call.
     */
    private static float zahl(String[] t, int i)
    {
        return Float.parseFloat(t[i]);
    }

    /** Alles, was eine .bobj-Datei enthaelt. */
    public static class BOBJData
    {
        public final List<Vertex> vertices = new ArrayList<>();
        public final List<float[]> textures = new ArrayList<>();
        public final List<float[]> normals = new ArrayList<>();
        public final List<BOBJMesh> meshes = new ArrayList<>();
        public final List<BOBJIKChain> ikChains = new ArrayList<>();
        public BOBJArmature armature;
    }

    public static class Vertex
    {
        public final float x;
        public final float y;
        public final float z;
        /** Knochenname → Gewicht */
        public final Map<String, Float> weights = new HashMap<>();

        public Vertex(float x, float y, float z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    public static class BOBJMesh
    {
        public final String name;
        /** Dreiecke */
        public final List<Face> faces = new ArrayList<>();

        public BOBJMesh(String name)
        {
            this.name = name;
        }
    }

    public static class Face
    {
        public final IndexGroup[] idxGroups;

        public Face(IndexGroup... idxGroups)
        {
            this.idxGroups = idxGroups;
        }
    }

    /** Indizes einer Ecke (ab 0; -1 = keine Texturkoordinate bzw. Normale). */
    public static class IndexGroup
    {
        public int idxPos;
        public int idxTextCoord;
        public int idxVecNormal;
    }

    /**
     * Eckdaten eines Meshes: je Ecke 3 Positions-, 2 Textur-, 3 Normalen-Werte und 4
     * Gewichte/Knochenindizes; Formschluessel je Name mit 3 Werten je Ecke.
     */
    public static class CompiledData
    {
        public final float[] posData;
        public final float[] texData;
        public final float[] normData;
        public final float[] weightData;
        public final int[] boneIndexData;
        public final int[] indexData;
        public final BOBJMesh mesh;
        public final Map<String, float[]> shapeData = new HashMap<>();

        public CompiledData(float[] posData, float[] texData, float[] normData, float[] weightData, int[] boneIndexData, int[] indexData, BOBJMesh mesh)
        {
            this.posData = posData;
            this.texData = texData;
            this.normData = normData;
            this.weightData = weightData;
            this.boneIndexData = boneIndexData;
            this.indexData = indexData;
            this.mesh = mesh;
        }
    }
}

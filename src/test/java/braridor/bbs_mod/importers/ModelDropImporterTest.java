/*
 * Checks that dropped model files are installed and loaded. Each test writes its source files into
 * a JUnit temporary folder and drops them on the editor through the `drop` input, with the paths
 * separated by spaces. `geladen` then loads the installed model through a fresh ModelForm, and the
 * test inspects the resulting model tree. A model is installed under the file's base name, or
 * under its folder's name for a generic file name. A `_1` suffix is added when the name is already
 * taken. The after-each hook resets the fast-path flag and deletes every folder the tests install,
 * plus a loose `models/model.bobj`.
 */
package braridor.bbs_mod.importers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.norraria.bbstools.client.bbs.fastpath.CrowdRouter;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.render.CubicBoundingBoxRenderer;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.utils.AABB;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Model files dropped onto the editor are installed under assets/models/&lt;name&gt;/, and each format
 * is loaded by the model manager into the tree's model types.
 */
class ModelDropImporterTest
{
    /**
     * JUnit gives each test a new folder here.
     */
    @TempDir
    Path quelle;

    @BeforeEach
    void editorOffen()
    {
        Bedienung.dashboard();
    }

    @AfterEach
    void installierteWeg() throws IOException
    {
        // A static flag that one test turns on. It is reset here so that later tests classify
        // forms with the fast path off.
        BBSPerfConfig.ENABLE_FAST_PATH = false;
        new File(BBSMod.getAssetsFolder(), "models/model.bobj").delete();

        // The list must name every folder the tests install, including the `_1` variants. A folder
        // left behind would make the next run's drop land on a suffixed name.
        for (String name : new String[] {"Ast", "Wald", "Wald_1", "Kiste", "Baum", "Kopf", "Block", "Blatt", "Blatt_1", "Alt", "Kaputt"})
        {
            Path ordner = new File(BBSMod.getAssetsFolder(), "models/" + name).toPath();

            if (Files.exists(ordner))
            {
                try (Stream<Path> dateien = Files.walk(ordner))
                {
                    // Reverse order visits files before the folders that hold them, since a folder
                    // can only be deleted once it is empty.
                    dateien.sorted(Comparator.reverseOrder()).forEach((p) -> p.toFile().delete());
                }
            }
        }
    }

    Path modell(String pfad) throws IOException
    {
        Path datei = this.quelle.resolve(pfad);

        Files.createDirectories(datei.getParent());
        // A minimal armature named `ast`, with one bone `zweig` followed by sixteen numbers that
        // form an identity matrix.
        Files.writeString(datei, "arm_name ast\narm_bone zweig - 1  1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1\n");

        return datei;
    }

    /** A dropped .bobj becomes the model of that name, which a model form then shows. */
    @Test
    void abgelegtesModellWirdInstalliertUndVonDerFormGeladen() throws IOException
    {
        Main.input("drop " + this.modell("Ast.bobj"));

        // The model id is the file's base name, Ast.
        BOBJModel model = (BOBJModel) geladen("Ast").model;

        assertEquals("zweig", model.getArmature().orderedBones.get(0).name);
        assertTrue(new File(BBSMod.getAssetsFolder(), "models/Ast/config.json").isFile());
    }

    /** A generic file name takes its folder's name, and an installed model is never overwritten. */
    @Test
    void allgemeinerNameNimmtDenOrdnerUndBelegtNichtsDoppelt() throws IOException
    {
        Path datei = this.modell("Wald/output.bobj");

        Main.input("drop " + datei);
        // Dropping the same file again does not overwrite `Wald`. It is installed as `Wald_1`, and
        // in both folders the file is renamed to `model.bobj`.
        Main.input("drop " + datei);

        assertTrue(new File(BBSMod.getAssetsFolder(), "models/Wald/model.bobj").isFile());
        assertTrue(new File(BBSMod.getAssetsFolder(), "models/Wald_1/model.bobj").isFile());
    }

    private Path datei(String name, byte[] inhalt) throws IOException
    {
        return Files.write(this.quelle.resolve(name), inhalt);
    }

    private Path datei(String name, String inhalt) throws IOException
    {
        return this.datei(name, inhalt.getBytes(StandardCharsets.UTF_8));
    }

    private static ModelInstance geladen(String id)
    {
        ModelForm form = new ModelForm();

        form.model.set(id);

        // Returns null when no model can be loaded for the id, as the last test relies on.
        return ModelFormRenderer.getModel(form);
    }

    /** The editor's own .bbs.json: groups under their parents, box-UV cubes, the config's texture; measured for framing and routed by the fast path. */
    @Test
    void eigenesFormatMitGruppenWuerfelnUndTextur() throws IOException
    {
        // The JSON and an empty PNG with the same base name are dropped together. The PNG is
        // installed as the model's texture, `model.png`.
        Main.input("drop " + this.datei("Kiste.bbs.json", "{\"model\": {\"texture\": [32, 16], \"groups\": {"
            + "\"koerper\": {\"cubes\": [{\"origin\": [-8, 0, -8], \"size\": [16, 8, 16], \"uv\": [0, 0]}]},"
            + "\"deckel\": {\"parent\": \"koerper\", \"pivot\": [0, 8, 0], \"rotate\": [0, 0, 90], \"cubes\": [{\"origin\": [0, 8, -1], \"size\": [2, 8, 2]}]}}}}")
            + " " + this.datei("Kiste.png", new byte[0]));

        ModelInstance instance = geladen("Kiste");
        Model model = (Model) instance.model;
        ModelGroup deckel = model.topGroups.get(0).children.get(0);
        ModelCube wuerfel = model.topGroups.get(0).cubes.get(0);

        assertEquals("deckel", deckel.id);
        // The lid is the second group, so its index is 1, after the body at 0.
        assertEquals(1, deckel.index);
        // A box-UV cube gets all six faces.
        assertEquals(6, wuerfel.quads.size());
        // The north face of a 16 × 8 × 16 box laid out from (0, 0): u 16..32 of 32, v 16..24 of 16.
        assertEquals(0.5F, wuerfel.quads.get(0).vertices.get(0).uv.x);
        assertEquals(1F, wuerfel.quads.get(0).vertices.get(0).uv.y);
        assertEquals(Link.assets("models/Kiste/model.png"), instance.getTexture());

        // The lid turns a quarter about its pivot and lies along -x.
        AABB box = CubicBoundingBoxRenderer.messen(model);

        // The body spans x −8..8 px, so the box starts at −0.5 blocks.
        assertEquals(-0.5F, (float) box.x, 1e-5F);
        // Turned about (0, 8, 0), the lid's x 0..2 becomes y 8..10. So the box is 10/16 = 0.625
        // blocks high, rather than the 16 px the upright lid would give.
        assertEquals(0.625F, (float) box.h, 1e-5F);

        // Classification only runs with the fast path on. The after-each hook turns it off again.
        BBSPerfConfig.ENABLE_FAST_PATH = true;
        assertEquals(CrowdRouter.Reason.ACCEPTED, CrowdRouter.classify(new ModelForm(), instance, null));
    }

    /** An OBJ with its pivot sidecar: its objects become the sidecar's groups, a block to 16 pixels; the MTL's texture is the model's. */
    @Test
    void objMitSidecarUndMtl() throws IOException
    {
        // This PNG is the file named by the MTL's `map_Kd` line, and it is installed as
        // `model.png`.
        this.datei("rinde.png", new byte[0]);
        Main.input("drop " + this.datei("Baum.obj", "o stamm\nv 0 0 0\nv 1 0 0\nv 1 2 0\nv 0 2 0\nvt 0 0\nvt 1 1\nf 1/1 2/2 3/2 4/1\no krone\nf -2 -3 -4\n")
            + " " + this.datei("Baum.bbs.json", "{\"model\": {\"groups\": {\"stamm\": {}, \"krone\": {\"parent\": \"stamm\", \"pivot\": [8, 32, 0]}}}}")
            + " " + this.datei("Baum.mtl", "newmtl rinde\nmap_Kd rinde.png\n"));

        ModelInstance instance = geladen("Baum");
        ModelGroup stamm = ((Model) instance.model).topGroups.get(0);
        ModelGroup krone = stamm.children.get(0);

        // The quad face of `stamm` is split into two triangles, 1-2-3 and 1-3-4, which gives 6
        // vertices. Index 2 is OBJ vertex 3 at (1, 2, 0), so it is 2 × 16 = 32 px high.
        assertEquals(6, stamm.meshes.get(0).baseData.vertices.size());
        assertEquals(32F, stamm.meshes.get(0).baseData.vertices.get(2).y);
        // Vertex 3 uses `vt 1 1`, and v is flipped (1 − 1), so it becomes 0.
        assertEquals(0F, stamm.meshes.get(0).baseData.uvs.get(2).y);
        // The sidecar's pivot for `krone` becomes its rest translation, y 32.
        assertEquals(32F, krone.initial.translate.y);
        // The negative indices −2, −3, −4 count back from the four vertices so far, so the face
        // starts at vertex 3, whose x of 1 block is 16 px.
        assertEquals(16F, krone.meshes.get(0).baseData.vertices.get(0).x);
        assertEquals(Link.assets("models/Baum/model.png"), instance.getTexture());
    }

    /** A bedrock geometry: bones with their parents, x mirrored, box and per-face UV. */
    @Test
    void bedrockGeometrie() throws IOException
    {
        // A geometry file with two bones, `hals` and its child `kopf`, each with one cube.
        Main.input("drop " + this.datei("Kopf.geo.json", "{\"format_version\": \"1.12.0\", \"minecraft:geometry\": [{"
            + "\"description\": {\"identifier\": \"geometry.kopf\", \"texture_width\": 16, \"texture_height\": 16},"
            + "\"bones\": [{\"name\": \"hals\", \"pivot\": [1, 0, 0], \"cubes\": [{\"origin\": [0, 0, 0], \"size\": [2, 4, 2], \"uv\": [0, 0]}]},"
            + "{\"name\": \"kopf\", \"parent\": \"hals\", \"pivot\": [1, 4, 0], \"rotation\": [10, 20, 30],"
            + "\"cubes\": [{\"origin\": [-2, 4, -2], \"size\": [4, 4, 4], \"uv\": {\"north\": {\"uv\": [0, 8], \"uv_size\": [4, 4]}}}]}]}]}"));

        Model model = (Model) geladen("Kopf").model;
        ModelGroup hals = model.topGroups.get(0);
        ModelGroup kopf = hals.children.get(0);

        // Mirroring x maps the cube's far edge, 0 + 2, to −2, which becomes the new origin.
        assertEquals(-2F, hals.cubes.get(0).origin.x);
        // The pivot x of 1 is mirrored to −1. The y rotation is negated to −20 and z stays 30.
        assertEquals(-1F, kopf.initial.translate.x);
        assertEquals(-20F, kopf.initial.rotate.y);
        assertEquals(30F, kopf.initial.rotate.z);
        // Only a north face is given in per-face UV, so one quad is built. Its v runs from 8 to 8
        // + 4 of 16, and vertex 1 sits at 12/16 = 0.75.
        assertEquals(1, kopf.cubes.get(0).quads.size());
        assertEquals(0.75F, kopf.cubes.get(0).quads.get(0).vertices.get(1).uv.y);
    }

    /** A MagicaVoxel model: a one-pixel box a voxel (z up), shared faces left out, the colour index as palette UV. */
    @Test
    void magicaVoxel() throws IOException
    {
        // The buffer holds 8 header bytes, a 12-byte MAIN chunk header, a 24-byte SIZE chunk and a
        // 24-byte XYZI chunk. MAIN's child size is 24 + 24 = 48.
        ByteBuffer vox = ByteBuffer.allocate(8 + 12 + 24 + 24).order(ByteOrder.LITTLE_ENDIAN);

        vox.put("VOX ".getBytes(StandardCharsets.US_ASCII)).putInt(150);
        vox.put("MAIN".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(48);
        vox.put("SIZE".getBytes(StandardCharsets.US_ASCII)).putInt(12).putInt(0).putInt(2).putInt(2).putInt(2);
        // Two voxels: (0,0,0) with colour 1, and (0,0,1) with colour 5. They are stacked along the
        // file's z, which is up.
        vox.put("XYZI".getBytes(StandardCharsets.US_ASCII)).putInt(12).putInt(0).putInt(2).put(new byte[] {0, 0, 0, 1, 0, 0, 1, 5});
        Main.input("drop " + this.datei("Block.vox", vox.array()));

        List<ModelCube> cubes = ((Model) geladen("Block").model).topGroups.get(0).cubes;

        assertEquals(2, cubes.size());
        // The face the two voxels share is left out, so each cube keeps 5 of its 6 faces.
        assertEquals(5, cubes.get(0).quads.size());
        // The 2-wide model is centred, so x 0 becomes −1. The second voxel's z of 1 becomes y 1.
        assertEquals(-1F, cubes.get(0).origin.x);
        assertEquals(1F, cubes.get(1).origin.y);
        assertEquals(0F, cubes.get(1).origin.z);
        // Colour 5 samples the middle of palette column 4 of 256: (5 − 1 + 0.5) / 256.
        assertEquals(4.5F / 256F, cubes.get(1).quads.get(0).vertices.get(0).uv.x);
    }

    /** glTF and GLB: every node a bone at its rest place, a skinned triangle weighted to its joints by name. */
    @Test
    void gltfUndGlb() throws IOException
    {
        // The buffer holds positions (3 × vec3 = 36 bytes), joints (3 × 4 unsigned bytes = 12),
        // weights (3 × vec4 = 48) and two inverse bind matrices (128). Together these make the 224
        // bytes the JSON declares.
        ByteBuffer bin = ByteBuffer.allocate(36 + 12 + 48 + 128).order(ByteOrder.LITTLE_ENDIAN);

        bin.putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0);
        // Vertex 0 uses joint 0. Vertices 1 and 2 list joint 1 first.
        bin.put(new byte[] {0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0});
        // Vertices 0 and 1 have full weight on their first joint. Vertex 2 splits 0.5 and 0.5.
        bin.putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0).putFloat(0.5F).putFloat(0.5F).putFloat(0).putFloat(0);
        // The float view starts at the buffer's current position, byte 96, in little-endian order.
        // The second matrix's last column (0, −1, 0, 1) undoes `blatt`'s rest place at y 1.
        bin.asFloatBuffer().put(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 0, 1});

        // The `%s` slot is filled with a base64 data URI for `.gltf`. It is left empty for `.glb`,
        // whose buffer is the BIN chunk.
        String json = "{\"asset\": {\"version\": \"2.0\"}, \"scene\": 0, \"scenes\": [{\"nodes\": [0, 2]}],"
            + "\"nodes\": [{\"name\": \"wurzel\", \"children\": [1]}, {\"name\": \"blatt\", \"translation\": [0, 1, 0]}, {\"name\": \"haut\", \"mesh\": 0, \"skin\": 0}],"
            + "\"skins\": [{\"joints\": [0, 1], \"inverseBindMatrices\": 3}],"
            + "\"meshes\": [{\"primitives\": [{\"attributes\": {\"POSITION\": 0, \"JOINTS_0\": 1, \"WEIGHTS_0\": 2}}]}],"
            + "\"buffers\": [{\"byteLength\": 224%s}],"
            + "\"bufferViews\": [{\"buffer\": 0, \"byteLength\": 36}, {\"buffer\": 0, \"byteOffset\": 36, \"byteLength\": 12}, {\"buffer\": 0, \"byteOffset\": 48, \"byteLength\": 48}, {\"buffer\": 0, \"byteOffset\": 96, \"byteLength\": 128}],"
            + "\"accessors\": [{\"bufferView\": 0, \"componentType\": 5126, \"count\": 3, \"type\": \"VEC3\", \"min\": [0, 0, 0], \"max\": [1, 1, 0]},"
            + "{\"bufferView\": 1, \"componentType\": 5121, \"count\": 3, \"type\": \"VEC4\"}, {\"bufferView\": 2, \"componentType\": 5126, \"count\": 3, \"type\": \"VEC4\"},"
            + "{\"bufferView\": 3, \"componentType\": 5126, \"count\": 2, \"type\": \"MAT4\"}]}";
        byte[] glbJson = String.format(json, "").getBytes(StandardCharsets.UTF_8);
        // 12 bytes of GLB header, 8 bytes of JSON chunk header, the JSON rounded up to a multiple
        // of 4, then 8 bytes of BIN chunk header and 224 bytes of data.
        ByteBuffer glb = ByteBuffer.allocate(12 + 8 + (glbJson.length + 3) / 4 * 4 + 8 + 224).order(ByteOrder.LITTLE_ENDIAN);

        glb.put("glTF".getBytes(StandardCharsets.US_ASCII)).putInt(2).putInt(glb.capacity());
        glb.putInt((glbJson.length + 3) / 4 * 4).put("JSON".getBytes(StandardCharsets.US_ASCII)).put(glbJson);

        // Pads the JSON chunk with spaces up to the 4-byte boundary that the chunk length above
        // already counts.
        while (glb.position() % 4 != 0)
        {
            glb.put((byte) ' ');
        }

        glb.putInt(224).put("BIN\0".getBytes(StandardCharsets.US_ASCII)).put(bin.array());
        Main.input("drop " + this.datei("Blatt.gltf", String.format(json, ", \"uri\": \"data:application/octet-stream;base64," + Base64.getEncoder().encodeToString(bin.array()) + "\""))
            + " " + this.datei("Blatt.glb", glb.array()));

        // Both files have the base name Blatt, so the `.glb` is installed as `Blatt_1`. Both must
        // load identically.
        for (String id : new String[] {"Blatt", "Blatt_1"})
        {
            BOBJModel model = (BOBJModel) geladen(id).model;
            BOBJBone blatt = model.getArmature().bones.get("blatt");
            BOBJLoader.CompiledData mesh = model.getMeshData();

            assertEquals("wurzel", blatt.parent);
            assertEquals(1F, blatt.boneMat.m31());
            // `boneIndexData[4]` is vertex 1's first joint, node `blatt`. `weightData[8]` is
            // vertex 2's first weight. `posData[7]` is vertex 2's y.
            assertEquals(blatt.index, mesh.boneIndexData[4]);
            assertEquals(0.5F, mesh.weightData[8]);
            assertEquals(1F, mesh.posData[7]);
        }
    }

    /** A .mimodel, a broken file and an empty id give no model; the models root is no model either. */
    @Test
    void unlesbaresIstKeinModell() throws IOException
    {
        Main.input("drop " + this.datei("Alt.mimodel", "{}") + " " + this.datei("Kaputt.geo.json", "{\"bones\": ["));
        // A file placed directly in the models root, so that the empty id below has something to
        // load if the root were treated as a model.
        Files.writeString(new File(BBSMod.getAssetsFolder(), "models/model.bobj").toPath(), "o leer\n");

        assertNull(geladen("Alt"));
        assertNull(geladen("Kaputt"));
        // An empty id names the models root itself, which yields no model.
        assertNull(geladen(""));
    }
}

/*
 * Reads a small BOBJ text with two bones, one IK line and one weighted vertex, then checks bone
 * parenting, weight normalising and the IK chain list.
 */
package braridor.bbs_mod.bobj;

import java.util.List;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BOBJLoaderTest
{
    /**
     * The child 'unten' comes before its parent and sits 1 up +Y. The vertex weighs 3 for 'unten',
     * 1 for 'oben' and 5 for 'fehlt', which is no bone.
     */
    private static final String BEIN = String.join("\n",
        "arm_name bein",
        "arm_bone unten oben 1  1 0 0 0  0 1 0 1  0 0 1 0  0 0 0 1",
        "arm_bone oben - 1  1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1",
        "arm_ik unten ziel 2 - 0 1 0 1",
        "o haut",
        "v 0 1.5 0",
        "vw unten 3 oben 1 fehlt 5",
        "vt 0.5 1",
        "vn 0 0 1",
        "f 1/1/1 1/1/1 1/1/1");

    /** Knochen haengen am Elter (auch wenn das Kind zuerst steht), Gewichte werden normiert, arm_ik wird zur Kette. */
    @Test
    void bobjWirdZuPosierbaremSkelettMitGewichtetemMeshUndIKKette()
    {
        BOBJLoader.BOBJData data = BOBJLoader.readData(BEIN);
        BOBJArmature arm = data.armature;
        BOBJBone oben = arm.bones.get("oben");
        BOBJBone unten = arm.bones.get("unten");

        // A quarter turn of 'oben' about Z carries the child's offset (0, 1, 0) to (-1, 0, 0).
        oben.transform.rotate.z = (float) (Math.PI / 2);
        arm.setupMatrices();

        assertTrue(new Vector3f(-1F, 0F, 0F).distance(unten.mat.getTranslation(new Vector3f())) < 1e-5F);

        BOBJLoader.CompiledData mesh = BOBJLoader.compile(data).get("haut");

        // 'fehlt' is dropped before normalising, so 3 / 4 = 0.75 and 1 / 4 = 0.25. The unused
        // slots get weight 0 and index -1.
        assertArrayEquals(new float[] {0.75F, 0.25F, 0F, 0F}, java.util.Arrays.copyOf(mesh.weightData, 4));
        assertArrayEquals(new int[] {unten.index, oben.index, -1, -1}, java.util.Arrays.copyOf(mesh.boneIndexData, 4));
        // The '-' pole is read as an empty string.
        assertEquals(List.of(new BOBJIKChain("unten", "ziel", 2, "", 0F, 1F, false, true)), data.ikChains);
    }
}

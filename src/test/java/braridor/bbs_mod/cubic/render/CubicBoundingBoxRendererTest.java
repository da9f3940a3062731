package braridor.bbs_mod.cubic.render;

import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.utils.AABB;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CubicBoundingBoxRendererTest
{
    /** A 16 × 32 × 8 px cube in a group turned 90° about Y spans 0.5 × 2 × 1 blocks, x and z swapped; a model without cubes has no bounds. */
    @Test
    void misstDieGedrehtenWuerfelInBloecken()
    {
        Model model = new Model();
        ModelGroup gruppe = new ModelGroup("koerper");
        ModelCube wuerfel = new ModelCube();

        wuerfel.size.set(16F, 32F, 8F);
        gruppe.initial.rotate.y = 90F;
        gruppe.cubes.add(wuerfel);
        model.topGroups.add(gruppe);

        AABB box = CubicBoundingBoxRenderer.messen(model);

        assertArrayEquals(new double[] {0D, 0D, -1D, 0.5D, 2D, 1D}, new double[] {box.x, box.y, box.z, box.w, box.h, box.d}, 1e-5);

        gruppe.cubes.clear();
        assertNull(CubicBoundingBoxRenderer.messen(model));
    }
}

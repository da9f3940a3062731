package com.norraria.bbstools.client.bbs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshCache;
import com.norraria.bbstools.client.bbs.mesh.SkinnedMeshIR;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.data.model.ModelQuad;
import braridor.bbs_mod.cubic.data.model.ModelVertex;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The crowd fast path: the skinned mesh of a cubic model. */
class SchnellpfadTest
{
    @AfterEach
    void zuruecksetzen()
    {
        SkinnedMeshCache.clear();
    }

    /** A body with one face and an arm (bone 1) whose face is turned 90 degrees about Z. */
    static Model figur()
    {
        Model model = new Model();
        ModelGroup body = new ModelGroup("body");
        ModelGroup arm = new ModelGroup("arm");

        arm.index = 1;
        body.cubes.add(wuerfel(0F));
        arm.cubes.add(wuerfel(90F));
        body.children.add(arm);
        model.topGroups.add(body);

        return model;
    }

    private static ModelCube wuerfel(float drehung)
    {
        ModelCube cube = new ModelCube();
        ModelQuad quad = new ModelQuad();

        cube.rotate.z = drehung;
        quad.normal.set(1, 0, 0);

        for (int i = 0; i < 4; i++)
        {
            ModelVertex vertex = new ModelVertex();

            vertex.vertex.set(1, i, 0);
            vertex.uv.set(i / 4F, 0.5F);
            quad.vertices.add(vertex);
        }

        cube.quads.add(quad);

        return cube;
    }

    @Test
    void hautnetzAusKubischemModell()
    {
        ModelInstance instance = new ModelInstance("figur", figur());
        SkinnedMeshIR ir = SkinnedMeshCache.getOrBuild(instance);

        assertEquals(8, ir.vertCount);
        assertEquals(2, ir.boneCount);
        assertArrayEquals(new float[] {1, 0, 0, 1, 1, 0}, java.util.Arrays.copyOf(ir.positions, 6));
        // The arm's face turns about its pivot (origin): (1, 0) goes to (0, 1), its normal to +Y.
        assertEquals(0F, ir.positions[12], 1e-5F);
        assertEquals(1F, ir.positions[13], 1e-5F);
        assertEquals(1F, ir.normals[13], 1e-5F);
        assertEquals(0.25F, ir.uvs[2]);
        assertEquals(1, ir.boneIndices[16]);
        assertEquals(1F, ir.weights[16]);
        assertSame(ir, SkinnedMeshCache.getOrBuild(instance));
        assertNull(SkinnedMeshCache.getOrBuild(new ModelInstance("leer", null)));
    }
}

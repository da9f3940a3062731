/*
 * Tests a model form showing a hand-built cubic model. The model is rendered once normally and
 * once with a stencil map. The counters and last-draw descriptions that the renderer publishes as
 * system properties, while `bbs.mess` is set, show which pipeline drew how many vertices. The
 * public helpers `renderer` and `modell` let other tests reuse the same model without loading one
 * from disk.
 */
package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelCube;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.data.model.ModelQuad;
import braridor.bbs_mod.cubic.data.model.ModelVertex;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.utils.Pair;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A model form showing a cubic model: its posed faces are submitted for drawing, and a picking
 * pass registers the form under the index it was drawn with.
 */
public class ModelFormRendererTest
{
    @AfterEach
    void aus()
    {
        // Clearing the property switches the measurement off again for tests that run later.
        System.clearProperty("bbs.mess");
    }

    @Test
    void cubicModelIsDrawnAndPicked()
    {
        Main.boot();
        System.setProperty("bbs.mess", "1");

        ModelForm form = new ModelForm();
        ModelFormRenderer renderer = renderer(form, modell());
        // The counter adds up over the whole run, so the test reads it before rendering and checks
        // only the change.
        long vorher = Long.parseLong(System.getProperty("bbs.mess.netz.gezeichnet", "0"));

        renderer.render(new FormRenderingContext().set(FormRenderType.ENTITY, null, new PoseStack(), 0xF000F0, 0, 0F));

        /* one face of four corners went to the entity pipeline */
        assertEquals(vorher + 1, Long.parseLong(System.getProperty("bbs.mess.netz.gezeichnet")));
        // The `~netz.gezeichnet` property describes the last draw, starting with the pipeline id
        // and its vertex count. Four vertices means the single quad from `modell`.
        assertTrue(System.getProperty("bbs.mess.~netz.gezeichnet").startsWith("minecraft:pipeline/entity_translucent_cull vertex=4 "));

        FormRenderingContext picking = new FormRenderingContext().set(FormRenderType.ENTITY, null, new PoseStack(), 0xF000F0, 0, 0F);

        picking.stencilMap = new StencilMap();
        picking.stencilMap.setup();
        renderer.render(picking);
        // With a stencil map set, the same four-vertex face goes through the picker pipeline
        // instead of the entity pipeline.
        assertTrue(System.getProperty("bbs.mess.~netz.gezeichnet").startsWith("bbs:pipeline/picker_models_opaque_interleaved vertex=4 "));
        assertEquals(Map.of(StencilMap.GIZMO_HANDLES + 1, new Pair<>(form, "")), picking.stencilMap.picking);
    }

    /** The form's renderer with the model as the form's model. */
    public static ModelFormRenderer renderer(ModelForm form, Model model)
    {
        // The anonymous subclass overrides `getModel`, so the renderer uses this in-memory
        // instance instead of looking a model up by the form's id.
        ModelInstance instance = new ModelInstance("wuerfel", model);

        return new ModelFormRenderer(form)
        {
            @Override
            public ModelInstance getModel()
            {
                return instance;
            }
        };
    }

    /** A "body" group with one face and a "head" group on it, a block above. */
    public static Model modell()
    {
        Model model = new Model();
        ModelGroup body = new ModelGroup("body");
        ModelGroup head = new ModelGroup("head");
        ModelCube cube = new ModelCube();
        ModelQuad quad = new ModelQuad();

        // `i % 2` and `i / 2` give the corners (0,0), (1,0), (0,1) and (1,1) of a one-unit square
        // at z 0.
        for (int i = 0; i < 4; i++)
        {
            ModelVertex vertex = new ModelVertex();

            vertex.vertex.set(i % 2, i / 2, 0);
            quad.vertices.add(vertex);
        }

        quad.normal.set(0, 0, 1);
        cube.quads.add(quad);
        body.cubes.add(cube);
        // The head group has no cubes, so the body's one quad is everything drawn. That is why the
        // asserts expect exactly four vertices.
        head.index = 1;
        // Setting the current translation equal to the initial one puts the head in its rest pose
        // 24 units up.
        head.initial.translate.set(0, 24, 0);
        head.current.translate.set(0, 24, 0);
        body.children.add(head);
        model.topGroups.add(body);

        return model;
    }
}

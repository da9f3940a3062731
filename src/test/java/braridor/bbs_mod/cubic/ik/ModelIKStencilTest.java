/*
 * Renders the IK picking pass of a four-bone model with two IK chains into a 16×16 stencil
 * framebuffer, then checks which pick indices the StencilMap records. With the IK debug overlay
 * off, nothing is recorded. With it on, each chain gets a target entry, plus a pole entry when it
 * has a pole and poles are visible. A model with rig controls yields a single 'ik' entry instead.
 * Indices run without gaps from just after StencilMap.GIZMO_HANDLES.
 */
package braridor.bbs_mod.cubic.ik;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.ui.utils.StencilFormFramebuffer;
import braridor.bbs_mod.utils.Pair;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IK debug markers in the picking pass: each chain's target and pole under an index of its own,
 * or the rig's control handles when the model has a rig.
 */
class ModelIKStencilTest
{
    /**
     * Resets the global overlay settings and unregisters PickZiel, since both outlive this test.
     */
    @AfterEach
    void aus()
    {
        BBSSettings.ikDebug.enabled.set(false);
        BBSSettings.ikDebug.pole.visible.set(true);
        PickZiel.abmelden();
    }

    @Test
    void targetAndPoleMarkersArePickableOnlyWithTheOverlayOn()
    {
        Bedienung.dashboard();

        // Two chains share the target 'ziel'. The first, tipped at 'unten', has the pole 'pol',
        // and the second, at 'oben', has none.
        BOBJLoader.BOBJData data = BOBJLoader.readData(String.join("\n",
            "arm_name bein",
            "arm_bone oben - 1  1 0 0 0  0 1 0 0  0 0 1 0  0 0 0 1",
            "arm_bone unten oben 1  1 0 0 0  0 1 0 1  0 0 1 0  0 0 0 1",
            "arm_bone ziel - 1  1 0 0 0  0 1 0 1  0 0 1 1  0 0 0 1",
            "arm_bone pol - 1  1 0 0 0  0 1 0 1  0 0 1 -2  0 0 0 1",
            "arm_ik unten ziel 2 pol 0 1 0 1",
            "arm_ik oben ziel 1 - 0 1 0 1"));
        BOBJModel model = new BOBJModel(data);
        ModelForm form = new ModelForm();
        StencilFormFramebuffer stencil = new StencilFormFramebuffer();
        StencilMap map = new StencilMap();

        model.getArmature().setupMatrices();
        form.ik.set(ModelIKEmbedded.toMap(data.ikChains));
        stencil.setup(Link.bbs("ik_stencil_test"));
        stencil.resize(16, 16);
        stencil.apply();
        // PickZiel is pointed at the stencil's main texture and its second attachment before
        // anything is rendered.
        PickZiel.anmelden(stencil.getFramebuffer().getMainTexture().view(), stencil.getFramebuffer().textures.get(1).view());

        // setup runs before each pass, and the later exact comparisons show it clears the entries
        // of the previous pass.
        map.setup();
        ModelIKStencil.renderStencil(new PoseStack(), model, form.ik.get(), map, form);
        assertTrue(map.picking.isEmpty());

        BBSSettings.ikDebug.enabled.set(true);
        map.setup();
        ModelIKStencil.renderStencil(new PoseStack(), model, form.ik.get(), map, form);

        int i = StencilMap.GIZMO_HANDLES + 1;

        /* The second chain has no pole, so it gets a target marker only */
        assertEquals(Map.of(i, new Pair<>(form, "ziel"), i + 1, new Pair<>(form, "pol"), i + 2, new Pair<>(form, "ziel")), map.picking);

        // With poles hidden, the second chain's target moves up to i + 1, so indices are handed
        // out in order with no gaps.
        BBSSettings.ikDebug.pole.visible.set(false);
        map.setup();
        ModelIKStencil.renderStencil(new PoseStack(), model, form.ik.get(), map, form);
        assertEquals(Map.of(i, new Pair<>(form, "ziel"), i + 1, new Pair<>(form, "ziel")), map.picking);

        /* A model with rig controls: their handles replace the chain markers */
        ModelForm arm = new ModelForm();

        arm.model.set("rigarm");
        map.setup();
        // The first form's chain map is passed, but the rigged model's handles take over and give
        // one 'ik' entry for the second form.
        ModelIKStencil.renderStencil(new PoseStack(), BBSModClient.getModels().getModel("rigarm").model, form.ik.get(), map, arm);
        assertEquals(Map.of(i, new Pair<>(arm, "ik")), map.picking);

        stencil.unbind();
        stencil.getFramebuffer().delete();
    }
}

/*
 * Checks picking from the stencil framebuffer: an index written into a pixel is read back at a
 * point and mapped to the form a StencilMap registered for it.
 */
package braridor.bbs_mod.ui.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

/**
 * Picking through the stencil target: what a pass drew under a point is read back and found.
 */
class StencilFormFramebufferTest
{
    /** A pass "draws" an index into a rectangle of the bound target. */
    static void fill(int x, int y, int w, int h, int index)
    {
        // The scissor limits the clear to the rectangle, and the red channel carries index / 255.
        // Scissoring is turned off again so later clears cover the whole target.
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, w, h);
        GL11.glClearColor(index / 255F, 0F, 0F, 1F);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    @Test
    void theEntryUnderThePointIsPickedAndAGizmoHandleNearItComesFirst()
    {
        Bedienung.dashboard();

        StencilFormFramebuffer stencil = new StencilFormFramebuffer();
        StencilMap map = new StencilMap();
        Form form = new LabelForm();

        stencil.setup(Link.bbs("stencil_test"));
        stencil.resize(32, 32);
        map.setup();
        map.setIncrement(true);

        // Read before addPicking, and getPicked() below maps this index back to form.
        int index = map.objectIndex;

        map.addPicking(form, "head");
        stencil.apply();
        fill(8, 8, 6, 6, index);
        stencil.pick(10, 10);
        stencil.unbind(map);
        assertEquals(index, stencil.getIndex());
        assertSame(form, stencil.getPicked().a);

        stencil.apply();
        fill(8, 8, 6, 6, index);
        // A one-pixel entry with index 3, three pixels from the point, wins over the entry under
        // it; 3 is not registered in the map, so nothing is picked.
        fill(13, 10, 1, 1, 3);
        stencil.pick(10, 10);
        stencil.unbind(map);
        assertEquals(3, stencil.getIndex());
        assertFalse(stencil.hasPicked());

        stencil.getFramebuffer().delete();
    }
}

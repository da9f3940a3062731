/*
 * Checks that a model actor's BOBJ mesh is re-skinned from its pose on each frame. The test
 * switches `BOBJGpuSkin` off and builds a film with one model actor whose tip bone is translated.
 * It renders a frame, then reads the position buffer back from GL and compares it with the
 * expected vertices. It then changes the pose and checks the next frame. The after-each hook
 * restores the static flag, because it is shared by every test in the run.
 */
package braridor.bbs_mod.cubic.render.vao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.mojang.blaze3d.opengl.GlBuffer;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import com.norraria.bbstools.client.fracture.FracturePhysicsTest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL15;

/** A model actor's BOBJ mesh (models/haut: a root and a tip bone) is skinned each frame with its pose. */
class BOBJModelVAOTest
{
    @AfterEach
    void zurueck()
    {
        // Later tests find the flag set to true again, even if this test fails partway through.
        BOBJGpuSkin.ENABLED = true;
    }

    @Test
    void meshFollowsThePoseEachFrame() throws Exception
    {
        BOBJGpuSkin.ENABLED = false;

        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "haut");
        ModelForm form = new ModelForm();

        form.model.set("haut");
        // With the tip moved 1 along x, the rest positions (0,0,0), (0,1,0) and (0,2,0) become
        // (0,0,0), (0.5,1,0) and (1,2,0). The middle vertex moves half as far.
        form.pose.get().get("spitze").translate.set(1F, 0F, 0F);
        panel.getData().replays.addReplay().form.set(form);
        panel.getController().createEntities();
        FracturePhysicsTest.frame();

        /* The tip moves by 1, the middle vertex half as far */
        assertArrayEquals(new float[] {0, 0, 0, 0.5F, 1, 0, 1, 2, 0}, positions(form), 1e-5F);

        // `set` replaces the earlier translation rather than adding to it, so only (0,0,-2)
        // applies. The tip goes to z -2, the middle vertex to z -1, and x is back to 0.
        form.pose.get().get("spitze").translate.set(0F, 0F, -2F);
        FracturePhysicsTest.frame();
        assertArrayEquals(new float[] {0, 0, 0, 0, 1, -1, 0, 2, -2}, positions(form), 1e-5F);
    }

    /** The mesh's position stream as the GPU holds it. */
    private static float[] positions(ModelForm form)
    {
        BOBJModelVAO vao = ModelFormRenderer.getModel(form).getBOBJVAOs().get(0);
        // Nine floats hold three vertices of x, y and z each. The buffer uses native byte order
        // because `glGetBufferSubData` copies the raw bytes as the driver stores them.
        FloatBuffer data = BufferUtils.createByteBuffer(9 * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // The read starts at offset 0 and its length comes from the FloatBuffer's remaining space,
        // so exactly the first three vertices are fetched. The binding is cleared afterwards so
        // that no array buffer stays bound.
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, ((GlBuffer) vao.positions).handle());
        GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0, data);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

        float[] values = new float[9];

        data.get(values);

        return values;
    }
}

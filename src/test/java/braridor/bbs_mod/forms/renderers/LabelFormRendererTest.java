/*
 * Tests a label actor of a film in the panel. Two tests each build a film with one label actor and
 * render frames through `FracturePhysicsTest.frame`, reading the texts submitted to the frame. The
 * second test also sets up a 16 × 16 stencil framebuffer, registers its first two textures as the
 * picking target, and renders the entity directly with a stencil map. The after-each hook
 * unregisters that target and turns custom size off, since both are global.
 */
package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.FilmControllerContext;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.ui.utils.StencilFormFramebuffer;
import braridor.bbs_mod.utils.Pair;

import com.norraria.bbstools.client.fracture.FracturePhysicsTest;

import net.minecraft.client.renderer.SubmitNodeStorage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A label actor of the film in the panel: its text goes into the frame, centred on the actor, and a
 * picking pass registers it under the index it was drawn with (and submits no text).
 */
class LabelFormRendererTest
{
    @AfterEach
    void aus()
    {
        // Both calls reset global render state, so the next test starts unpicked and at normal
        // size, even after a failure.
        PickZiel.abmelden();
        BBSRendering.setCustomSize(false);
    }

    /** A replay shown "only in the preview" is drawn in the panel but left out of an export's frames. */
    @Test
    void previewOnlyReplayIsLeftOutOfAnExport() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "nur_vorschau");
        LabelForm form = new LabelForm();

        panel.replayEditor.replaysList.replays.addReplay();

        Replay replay = panel.getData().replays.getList().get(0);

        replay.form.set(form);
        // With this flag set, the first frame at normal size still contains the label's one text.
        replay.nurVorschau.set(true);
        panel.getController().createEntities();
        assertEquals(1, FracturePhysicsTest.frame().texts().size());

        // Turning custom size on here stands for rendering an export. The same actor then submits
        // no text at all.
        BBSRendering.setCustomSize(true);
        assertTrue(FracturePhysicsTest.frame().texts().isEmpty());
    }

    @Test
    void labelActorSubmitsItsTextAndIsPickedUnderItsIndex() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "beschriftung");
        LabelForm form = new LabelForm();

        form.text.set("&6Hallo");
        panel.replayEditor.replaysList.replays.addReplay();

        Replay replay = panel.getData().replays.getList().get(0);

        replay.form.set(form);
        panel.getController().createEntities();

        List<SubmitNodeStorage.Text> texte = FracturePhysicsTest.frame().texts();
        StringBuilder text = new StringBuilder();

        // Collects each code point of the formatted text. `appendCodePoint` returns the builder,
        // which is never null, so the visitor returns true and sees the whole text.
        texte.get(0).text().accept((i, style, c) -> text.appendCodePoint(c) != null);
        assertEquals(1, texte.size());
        assertEquals("\u00A76Hallo", text.toString());
        /* 5 wide characters, 29 pixels less the last gap, centred; 7 pixels high */
        assertEquals(-14F, texte.get(0).x());
        assertEquals(-3F, texte.get(0).y());

        StencilFormFramebuffer stencil = new StencilFormFramebuffer();
        StencilMap map = new StencilMap();
        SubmitNodeStorage sammler = new SubmitNodeStorage();
        IEntity entity = panel.getController().getEntities().get(0);

        // The framebuffer is set up, sized 16 × 16 and applied before its main texture and its
        // second texture are registered with `PickZiel` as the pick target.
        stencil.setup(Link.bbs("label_test"));
        stencil.resize(16, 16);
        stencil.apply();
        PickZiel.anmelden(stencil.getFramebuffer().getMainTexture().view(), stencil.getFramebuffer().textures.get(1).view());
        map.setup();
        // Renders the one entity straight through `renderEntity`, with the stencil map in its
        // context. Its submits go into `sammler` rather than into a frame.
        BaseFilmController.renderEntity(FilmControllerContext.instance.setup(panel.getController().getEntities(), entity, replay, null, new PoseStack(), sammler, 0F).stencil(map));

        // The label is the only thing drawn, so it takes the first index after the gizmo handles.
        // It is paired with an empty string.
        assertEquals(Map.of(StencilMap.GIZMO_HANDLES + 1, new Pair<>(entity.getForm(), "")), map.picking);
        // In the picking pass, the label registers for picking but puts no text into the
        // collector.
        assertTrue(sammler.texts().isEmpty());

        // Unbinding and deleting the framebuffer keeps it from staying bound or allocated for
        // later tests.
        stencil.unbind();
        stencil.getFramebuffer().delete();
    }
}

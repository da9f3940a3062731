/*
 * Places a stone block with a command and builds a film with one label actor standing on it, with
 * a name tag set. It renders a frame through `FracturePhysicsTest.frame` and reads the submitted
 * name tags and shadow geometry from the collected frame. It then turns both off and renders
 * again. The after-each hook sets the block back to air so that it does not stay in the world for
 * later tests.
 */
package braridor.bbs_mod.film;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;

import com.norraria.bbstools.client.fracture.FracturePhysicsTest;

import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.SubmitNodeStorage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * An actor of the film in the panel casts its replay's shadow onto the block it stands on and
 * shows the replay's name tag above its form; a replay without shadow and name tag shows neither.
 */
class SchattenUndSchildTest
{
    @AfterEach
    void aufraeumen()
    {
        Main.input("/setblock 10 63 10 air");
    }

    @Test
    void darstellerWirftSchattenUndZeigtNamensschild() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "schatten");
        panel.replayEditor.replaysList.replays.addReplay();

        Replay replay = panel.getData().replays.getList().get(0);

        // The actor is keyframed at y 64, in the middle of the block at x 10 and z 10, so the
        // stone at y 63 is directly beneath it.
        Main.input("/setblock 10 63 10 stone");
        replay.keyframes.x.insert(0, 10.5D);
        replay.keyframes.y.insert(0, 64D);
        replay.keyframes.z.insert(0, 10.5D);
        replay.form.set(new LabelForm());
        replay.nameTag.set("&6Bob");
        panel.getController().createEntities();

        SubmitNodeStorage bild = FracturePhysicsTest.frame();
        List<SubmitNodeStorage.NameTag> schilder = bild.nameTags();

        assertEquals(1, schilder.size());
        assertEquals("\u00A76Bob", schilder.get(0).text().getString());
        assertEquals(1.8D + 0.5D, schilder.get(0).position().y, 1E-6);
        assertEquals(1, schatten(bild));

        replay.shadow.set(false);
        // An empty string counts as no name tag, and with shadow off the next frame contains
        // neither.
        replay.nameTag.set("");
        bild = FracturePhysicsTest.frame();

        assertTrue(bild.nameTags().isEmpty());
        assertEquals(0, schatten(bild));
    }

    static long schatten(SubmitNodeStorage bild)
    {
        // Shadows are recognised by their render type's string form starting with `entity_shadow`.
        // Any other custom geometry in the frame is not counted.
        return bild.customGeometry().stream().filter((g) -> g.renderType().toString().startsWith("entity_shadow")).count();
    }
}

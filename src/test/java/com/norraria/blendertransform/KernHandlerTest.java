/*
 * Runs a set of small handlers through MixinBruecke with the arguments their mixins pass, then
 * checks their effect on the running client. The handlers cover panel background alpha, keybind
 * mirroring, the F9 keybind viewer and editor, and form properties animated on the serial and
 * parallel paths. They also cover undo history after a frame, the fracture render context, WASD
 * steering of a controlled actor, and fog in the orthographic view. Tests that change static
 * flags, screens, keys or cameras restore them in @AfterEach or finally blocks, so later tests
 * start from the defaults.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.fracture.FractureRenderContext;
import com.norraria.bbstools.client.keybinds.KeybindOverrides;
import com.norraria.bbstools.client.keybinds.UIKeybindEditor;
import com.norraria.bbstools.client.mixin.UIBaseMenuAccessor;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.OrbitCamera;
import braridor.bbs_mod.camera.controller.CameraController;
import braridor.bbs_mod.camera.controller.ICameraController;
import braridor.bbs_mod.film.BaseFilmController;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.forms.renderers.FormRenderType;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.phys.Vec2;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Handler bodies that wait on small core members, called as their mixins call them. */
class KernHandlerTest
{
    @AfterEach
    void zuruecksetzen()
    {
        // The handlers read both static flags; after each test they go back to full opacity and
        // the parallel animator on.
        BBSToolsTransparency.PANEL_BG_ALPHA = 1F;
        BBSPerfConfig.ENABLE_PARALLEL_ANIMATOR = true;
    }

    @Test
    void panelHintergrundWirdDurchsichtig()
    {
        // At full panel alpha the colour comes back unchanged.
        assertEquals(0xFF202020, MixinBruecke.rufe("FarbFilterLogik", "hintergrundAlpha", 0xFF202020));

        BBSToolsTransparency.PANEL_BG_ALPHA = 0.5F;

        // Dark grey boxes are backgrounds; coloured ones keep their alpha.
        assertEquals(0x80202020, MixinBruecke.rufe("FarbFilterLogik", "hintergrundAlpha", 0xFF202020));
        assertEquals(0xFF4D9CFF, MixinBruecke.rufe("FarbFilterLogik", "hintergrundAlpha", 0xFF4D9CFF));
    }

    @Test
    void neuesKuerzelKommtInDenKeybindEditor()
    {
        KeyCombo kombi = new KeyCombo("d3.spiegel", IKey.constant("Spiegel"), 75);

        MixinBruecke.rufe("EditorVorschauLogik", "kuerzelSpiegeln", kombi);

        // The override map must hold the very same KeyCombo instance under its id.
        assertSame(kombi, KeybindOverrides.all().get("d3.spiegel"));
    }

    @Test
    void f9ZeigtDieTastenUndUmschaltF9OeffnetDenKeybindEditor()
    {
        Bedienung.dashboard();

        // A menu as UIBaseMenuKeybindMixin leaves it: built, its root reachable through the accessor.
        Menue menue = new Menue();
        List<String> texte = new ArrayList<>();
        UIContext kontext = new UIContext(null);

        // The batcher records every string drawn, so the test can search for the hint lines.
        kontext.batcher = new Batcher2D(null)
        {
            @Override
            public void text(String text, float x, float y, int color, boolean shadow)
            {
                texte.add(text);
            }
        };
        // Wires the keybind editor into this menu before the screen is shown.
        MixinBruecke.rufe("UIBaseMenuKeybindLogik", "wireKeybindEditor", menue);
        Minecraft.getInstance().gui.setScreen(new UIScreen(menue));

        try
        {
            // F9 alone must make the menu's keybind list visible.
            Main.input("key F9");
            assertTrue(menue.keybinds.isVisible());
            menue.keybinds.preRender(kontext);
            // The viewer's hint, as UIKeybindsHintMixin adds it after preRender.
            MixinBruecke.rufe("UiKeybindsHintLogik", "drawEditorHint", menue.keybinds, kontext);
            assertTrue(texte.contains("Shift + F9 - Open Keybind Editor"), texte.toString());
            // The editor hint is drawn after the list's own text, so it is the last string
            // recorded.
            assertEquals("Press Shift + F9 to open the Keybind Editor", texte.get(texte.size() - 1));

            Main.input("key shift+F9");

            // Shift+F9 must add a UIKeybindEditor to the overlay, laid out at x = 40.
            assertEquals(40, menue.overlay.getChildren(UIKeybindEditor.class).get(0).area.x);
        }
        finally
        {
            // Closes the screen even if an assertion fails, so the next test does not run with
            // this menu open.
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    private static class Menue extends UIBaseMenu implements UIBaseMenuAccessor
    {
        @Override
        public UIRootElement bbstools$getRoot()
        {
            return this.getRoot();
        }
    }

    @Test
    void formEigenschaftenFolgenDemBildAuchParallel()
    {
        Film film = new Film();
        Replay replay = film.replays.addReplay();
        LabelForm form = new LabelForm();

        replay.form.set(form);
        // Two keyframes on lighting, 0 at tick 0 and 1 at tick 10, so the value is the position in
        // ticks divided by ten.
        replay.properties.getOrCreate(form, "lighting").insert(0, 0F);
        replay.properties.getOrCreate(form, "lighting").insert(10, 1F);

        Regler regler = new Regler(film);

        regler.setTick(4);
        BBSPerfConfig.ENABLE_PARALLEL_ANIMATOR = false;
        regler.startRenderFrame(0.5F);
        // Serial path: tick 4 plus a transition of 0.5 is 4.5, and 4.5 / 10 gives 0.45.
        assertEquals(0.45F, form.lighting.get(), 1e-5F);

        // The parallel body as BaseFilmControllerParallelMixin hands it the controller's members.
        BBSPerfConfig.ENABLE_PARALLEL_ANIMATOR = true;
        regler.setTick(8);
        // Parallel path at tick 8 with no transition: the handler returns true and lighting reads
        // 8 / 10 = 0.8.
        assertTrue(regler.parallel(0F));
        assertEquals(0.8F, form.lighting.get(), 1e-5F);
    }

    @Test
    void einBildLaesstFilmUndVerlaufUnberuehrt() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "d3_bild");
        Replay replay = panel.getData().replays.addReplay();
        LabelForm form = new LabelForm();

        replay.form.set(form);
        replay.properties.getOrCreate(form, "lighting").insert(0, 0.2F);
        panel.getController().createEntities();
        // Entities are created and the history submitted before counting, so schritte includes
        // only the setup's steps.
        panel.getUndoHandler().submitUndo();

        int schritte = panel.getUndoHandler().getUndoManager().getTotalUndos();

        Main.input("tick 1");
        // Submitting again after a frame must add no undo step.
        panel.getUndoHandler().submitUndo();
        assertEquals(1F, form.lighting.get());
        assertEquals(schritte, panel.getUndoHandler().getUndoManager().getTotalUndos());
    }

    @Test
    void frakturKontextKenntDenGezeichnetenDarsteller()
    {
        IEntity darsteller = BaseFilmController.createEntity(new Film().replays.addReplay());

        // As ModelFormRendererFractureCaptureMixin brackets a model form's drawing.
        MixinBruecke.rufe("FrakturKontextLogik", "merken", new FormRenderingContext().set(FormRenderType.ENTITY, darsteller, null, 0, 0, 0F));
        // merken makes the context's entity the current actor, and ablegen sets it back to null.
        assertSame(darsteller, FractureRenderContext.current());
        MixinBruecke.rufe("FrakturKontextLogik", "ablegen");
        assertNull(FractureRenderContext.current());
    }

    private static class Regler extends BaseFilmController
    {
        Regler(Film film)
        {
            super(film);
            // Entities must exist before parallel runs, because parallel hands this.entities to
            // the handler.
            this.createEntities();
        }

        boolean parallel(float transition)
        {
            // The controller's protected members reach the handler as lambdas; the update check is
            // always made with UpdateMode.PROPERTIES.
            return MixinBruecke.rufeUndAbbrechen("BaseFilmControllerParallelLogik", "parallelStartRenderFrame", transition, this.film, this.entities,
                (BaseFilmControllerParallelLogik.CanUpdate) (i, replay, entity) -> this.canUpdate(i, replay, entity, UpdateMode.PROPERTIES),
                (BaseFilmControllerParallelLogik.GetTransition) this::getTransition,
                (BaseFilmControllerParallelLogik.GetTick) this::getTick,
                (BaseFilmControllerParallelLogik.GetActors) this::getActors);
        }
    }

    @Test
    void wasdBewegtDenGesteuertenDarstellerBeiOffenerOberflaeche() throws Exception
    {
        UIFilmPanel panel = Bedienung.neuerFilm(Bedienung.dashboard(), "d3_steuerung");
        UIFilmController regler = panel.getController();
        KeyboardHandler tasten = Minecraft.getInstance().keyboardHandler;
        KeyboardInput eingabe = new KeyboardInput();

        panel.replayEditor.replaysList.replays.addReplay();
        regler.createEntities();
        // Puts the mouse over the preview viewport and presses H; the finally block undoes this
        // with toggleControl.
        Main.input("move " + panel.preview.getViewport().mx() + " " + panel.preview.getViewport().my());
        Main.input("key H");

        try
        {
            // W and A go through the game's keyboard handler, the same route real key events take.
            tasten.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_W, 0, 0));
            tasten.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_A, 0, 0));

            // As KeyboardInputSteuerungMixin asks at the end of the input's tick.
            Vec2 richtung = (Vec2) MixinBruecke.rufe("KeyboardInputSteuerungLogik", "uebernehmen", eingabe);

            // Forward and left together are scaled to length one, so each component is 1 / √2 ≈
            // 0.7071.
            assertEquals(0.7071F, richtung.x, 1e-4F);
            assertEquals(0.7071F, richtung.y, 1e-4F);
            // The input's own key state must show the two held keys and no jump.
            assertTrue(eingabe.keyPresses.forward() && eingabe.keyPresses.left() && !eingabe.keyPresses.jump());
        }
        finally
        {
            // Keys are released and control toggled back even on failure, so no key stays held in
            // later tests.
            tasten.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_W, 0, 0));
            tasten.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_A, 0, 0));
            regler.toggleControl();
        }
    }

    @Test
    void orthoAnsichtSchiebtDenNebelWeg()
    {
        CameraController regler = BBSModClient.getCameraController();
        OrbitCamera orbit = new OrbitCamera();
        // This camera has the highest possible priority, so that the controller uses it.
        ICameraController kamera = new ICameraController()
        {
            @Override
            public void setup(Camera camera, float transition)
            {
                orbit.setup(camera);
            }

            @Override
            public int getPriority()
            {
                return Integer.MAX_VALUE;
            }
        };
        FogData nebel = new FogData();

        nebel.environmentalEnd = 96F;
        orbit.toggleOrtho();
        regler.add(kamera);

        try
        {
            MixinBruecke.rufe("OrthoNebelLogik", "nebelWegschieben", nebel);
            // Adding the camera is not enough: until the camera pass runs, the fog end stays at
            // 96.
            assertEquals(96F, nebel.environmentalEnd);

            // The frame's camera pass puts the orthographic camera in place.
            regler.setup(regler.camera, 0F);
            MixinBruecke.rufe("OrthoNebelLogik", "nebelWegschieben", nebel);
            // Once the orthographic camera is in place, the fog end is pushed out to 1001000.
            assertEquals(1001000F, nebel.environmentalEnd);
        }
        finally
        {
            regler.remove(kamera);
            // The controller's shared camera keeps its ortho flag after setup, so the flag is
            // cleared by hand.
            regler.camera.ortho = false;
        }
    }
}

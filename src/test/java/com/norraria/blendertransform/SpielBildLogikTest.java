/*
 * These tests drive the game renderer and HUD handlers through MixinBruecke, by class and method
 * name, while a chosen camera controller sits on top of the mod's controller stack. Each test
 * installs its controller through kamera(), which also records the bridge's failure counter.
 * Teardown removes that controller, zeroes the shared camera's rotation and asserts the counter
 * did not move. The nested controllers provide film playback, camera work and a fixed 30 degree
 * roll, each at the highest priority so it wins over anything other tests left registered.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.controller.CameraController;
import braridor.bbs_mod.camera.controller.CameraWorkCameraController;
import braridor.bbs_mod.camera.controller.ICameraController;
import braridor.bbs_mod.camera.controller.PlayCameraController;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.WorldFilmController;
import braridor.bbs_mod.ui.Bedienung;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The game renderer and HUD bodies under a film's camera, called as their mixins call them. */
class SpielBildLogikTest
{
    /**
     * The client's single camera controller, shared with every other test, which is why teardown
     * undoes what each test adds to it.
     */
    private final CameraController regler = BBSModClient.getCameraController();
    private ICameraController kamera;
    private long fehler;

    @BeforeAll
    static void spielStarten()
    {
        Bedienung.dashboard();
    }

    private void kamera(ICameraController kamera)
    {
        // Taken before the controller is added, so failures counted during setup also count
        // against the test.
        this.fehler = MixinBruecke.fehlschlaege;
        this.kamera = kamera;
        // Only the last controller installed is remembered, so a test that switches cameras
        // removes the previous one itself first.
        this.regler.add(kamera);
    }

    @AfterEach
    void zuruecksetzen()
    {
        this.regler.remove(this.kamera);
        this.regler.camera.rotation.set(0, 0, 0);
        assertEquals(this.fehler, MixinBruecke.fehlschlaege);
    }

    @Test
    void hudEntfaelltNurUnterDerFilmwiedergabe()
    {
        this.kamera(new Wiedergabe(new Film()));

        // Under playback the HUD start handler reports true; under the plain roll camera it
        // reports false. Each start call is paired with an end call.
        assertTrue(MixinBruecke.rufeUndAbbrechen("HudZeichnenLogik", "anfang"));
        MixinBruecke.rufe("HudZeichnenLogik", "ende");

        this.regler.remove(this.kamera);
        this.kamera(new Rolle());
        assertFalse(MixinBruecke.rufeUndAbbrechen("HudZeichnenLogik", "anfang"));
        MixinBruecke.rufe("HudZeichnenLogik", "ende");
    }

    @Test
    void filmkameraRolltUndHaeltDenKopfStill()
    {
        PoseStack matrizen = new PoseStack();

        this.kamera(new Rolle());
        // Writes the 30 degree roll into the shared camera before the handlers read it.
        this.regler.setup(this.regler.camera, 0F);

        // Both the bobbing and the hurt-tilt handlers report true here and leave only the camera's
        // roll on the pose stack.
        assertTrue(MixinBruecke.rufeUndAbbrechen("SpielRendererLogik", "kopfwackeln", matrizen));
        assertTrue(MixinBruecke.rufeUndAbbrechen("SpielRendererLogik", "trefferneigung", matrizen));

        Vector3f x = matrizen.last().pose().transformDirection(new Vector3f(1, 0, 0));

        // Rolling the x axis by 30 degrees lifts its tip to y = sin 30° = 0.5.
        assertEquals(0.5F, x.y, 1E-4F);
    }

    @Test
    void handEntfaelltNurBeiDerKameraarbeit()
    {
        Film film = new Film();

        this.kamera(new Wiedergabe(film));
        // Under film playback the hand start handler reports false.
        assertFalse(MixinBruecke.rufeUndAbbrechen("SpielRendererLogik", "handAnfang"));

        this.regler.remove(this.kamera);
        this.kamera(new Kameraarbeit(film));
        // Under camera work on the same film it reports true, and the matching end call follows.
        assertTrue(MixinBruecke.rufeUndAbbrechen("SpielRendererLogik", "handAnfang"));
        MixinBruecke.rufe("SpielRendererLogik", "handEnde");
    }

    @Test
    void weltPassZeigtDieWeltUndSchliesstDasExportbildAb()
    {
        boolean[] gelaufen = new boolean[1];

        this.kamera(new Rolle());
        // The callback must have run by the time the world pass ends.
        BBSRendering.scheduleAfterNextExportFrame(() -> gelaufen[0] = true);
        MixinBruecke.rufe("SpielRendererLogik", "weltAnfang");
        // The world flag is set between the world start and world end calls and cleared at the
        // end.
        assertTrue(BBSRendering.isRenderingWorld());

        MixinBruecke.rufe("SpielRendererLogik", "weltEnde");
        assertFalse(BBSRendering.isRenderingWorld());
        assertTrue(gelaufen[0]);
    }

    /** Film playback in front of the controllers other tests leave open. */
    static class Wiedergabe extends PlayCameraController
    {
        Wiedergabe(Film film)
        {
            super(film);
        }

        @Override
        public int getPriority()
        {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * A camera-work controller built on a world film controller for the film, raised to the top
     * priority.
     */
    static class Kameraarbeit extends CameraWorkCameraController
    {
        Kameraarbeit(Film film)
        {
            super(new WorldFilmController(film, 0, -1));
        }

        @Override
        public int getPriority()
        {
            return Integer.MAX_VALUE;
        }
    }

    /** A camera rolled by 30 degrees. */
    static class Rolle implements ICameraController
    {
        @Override
        public void setup(Camera camera, float transition)
        {
            // Sets only the roll, converting 30 degrees to radians; the other rotation components
            // stay as they were.
            camera.rotation.z = (float) Math.toRadians(30);
        }

        @Override
        public int getPriority()
        {
            return Integer.MAX_VALUE;
        }
    }
}

/*
 * These tests drive the world-pass handlers through MixinBruecke. The translucent form queue holds
 * forms from the start of the world pass until the translucent chunk group, or until the pass
 * ends. The name-tag handler answers true while a mob form with the player id renders, and false
 * for a pig or outside rendering. A renderer lookup does not keep its form reachable, and the
 * camera form enters the extra category once however often its handler runs. The film camera's
 * position, angles and field of view come back in degrees. The game starts once per class, and
 * teardown flushes the queue so held forms do not leak into other tests.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.camera.controller.CameraController;
import braridor.bbs_mod.camera.controller.ICameraController;
import braridor.bbs_mod.forms.FormCategories;
import braridor.bbs_mod.forms.FormTranslucentQueue;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.AnchorForm;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.MobForm;
import braridor.bbs_mod.forms.renderers.FormRenderer;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.ui.Bedienung;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The world pass bodies: translucent forms, name tags, the film camera and the form picker. */
class WeltPassLogikTest
{
    /** A mob form type of this test only, so its renderer is registered for nothing else. */
    static class Mob extends MobForm
    {}

    @BeforeAll
    static void spielStarten()
    {
        Bedienung.dashboard();
    }

    @AfterEach
    void zuruecksetzen()
    {
        FormTranslucentQueue.flush();
    }

    private static boolean zurueckgehalten()
    {
        // suspend reports whether the queue was already held, and restoring that value at once
        // leaves the queue unchanged, so this only reads the state.
        boolean war = FormTranslucentQueue.suspend();

        FormTranslucentQueue.restore(war);

        return war;
    }

    @Test
    void durchsichtigeFormenWartenAufDieDurchsichtigeSchicht()
    {
        MixinBruecke.rufe("WeltRendererLogik", "renderAnfang");
        // The opaque group leaves forms held.
        MixinBruecke.rufe("ChunkSectionsToRenderLogik", "renderGroup", ChunkSectionLayerGroup.OPAQUE);
        assertTrue(zurueckgehalten());

        // The translucent group releases them.
        MixinBruecke.rufe("ChunkSectionsToRenderLogik", "renderGroup", ChunkSectionLayerGroup.TRANSLUCENT);
        assertFalse(zurueckgehalten());

        // A level without a translucent group: the end of the world pass lets them go.
        MixinBruecke.rufe("WeltRendererLogik", "renderAnfang");
        MixinBruecke.rufe("WeltRendererLogik", "renderEnde");
        assertFalse(zurueckgehalten());
    }

    @Test
    void namensschildEntfaelltUnterEinerSpielerForm()
    {
        List<Object> antworten = new ArrayList<>();
        // Registered only for this test's Mob type, so the renderer records the handler's answer
        // while a form is being drawn.
        FormUtilsClient.register(Mob.class, (form) -> new FormRenderer<>(form)
        {
            @Override
            public void render(FormRenderingContext context)
            {
                antworten.add(MixinBruecke.rufe("NamensschildLogik", "unterdruecken"));
            }
        });
        Mob spieler = new Mob();
        Mob schwein = new Mob();

        spieler.mobID.set("minecraft:player");
        schwein.mobID.set("minecraft:pig");
        FormUtilsClient.render(spieler, new FormRenderingContext());
        FormUtilsClient.render(schwein, new FormRenderingContext());

        // Traced: the player-id form gives true and the pig gives false; outside any render the
        // handler gives false.
        assertEquals(List.of(true, false), antworten);
        assertEquals(false, MixinBruecke.rufe("NamensschildLogik", "unterdruecken"));
    }

    @Test
    void gezeichneteFormWirdFreigegeben() throws InterruptedException
    {
        MobForm form = new MobForm();
        WeakReference<MobForm> verweis = new WeakReference<>(form);

        // Only the renderer lookup touches the form; after that the form must still be
        // collectable.
        FormUtilsClient.getRenderer(form);
        form = null;

        // Up to 50 collection rounds 10 ms apart, about half a second, before the check.
        for (int i = 0; i < 50 && verweis.get() != null; i++)
        {
            System.gc();
            Thread.sleep(10);
        }

        assertNull(verweis.get());
    }

    @Test
    void kameraFormKommtEinmalInsExtra()
    {
        FormCategories kategorien = new FormCategories();

        kategorien.setup();
        MixinBruecke.rufe("FormCategoriesAddCameraLogik", "injectCameraIntoExtraCategory", kategorien);
        // The second call must not add a duplicate.
        MixinBruecke.rufe("FormCategoriesAddCameraLogik", "injectCameraIntoExtraCategory", kategorien);

        List<Form> formen = kategorien.getExtraForms().getExtraCategory().getForms();

        assertEquals(1, formen.stream().filter((f) -> f instanceof AnchorForm && f.name.get().equals("Camera")).count());
    }

    @Test
    void filmkameraGibtStellungUndBlickwinkel()
    {
        CameraController regler = BBSModClient.getCameraController();
        ICameraController kamera = new ICameraController()
        {
            @Override
            public void setup(Camera camera, float transition)
            {
                camera.position.set(1, 2, 3);
                // Pitch of 10° and yaw of 90° go in as radians; stellung returns yaw then pitch in
                // degrees, after the position, giving {1, 2, 3, 90, 10}.
                camera.rotation.set((float) Math.toRadians(10), (float) Math.toRadians(90), 0);
                camera.fov = (float) Math.toRadians(50);
            }

            @Override
            public int getPriority()
            {
                return Integer.MAX_VALUE;
            }
        };

        long fehler = MixinBruecke.fehlschlaege;

        regler.add(kamera);

        try
        {
            double[] stellung = (double[]) MixinBruecke.rufe("KameraLogik", "stellung", 0.5F);

            assertArrayEquals(new double[] {1, 2, 3, 90, 10}, stellung, 1E-4);
            // With a field of view of 50° set, the handler returns 50 rather than the 70 it is
            // passed.
            assertEquals(50F, (Float) MixinBruecke.rufe("KameraLogik", "blickwinkel", true, 70F), 1E-4F);
            assertEquals(fehler, MixinBruecke.fehlschlaege);
        }
        finally
        {
            // Puts the shared camera back to zero position, zero rotation and a 70° field of view
            // for the tests that follow.
            regler.remove(kamera);
            regler.camera.position.set(0, 0, 0);
            regler.camera.rotation.set(0, 0, 0);
            regler.camera.fov = (float) Math.toRadians(70);
        }
    }
}

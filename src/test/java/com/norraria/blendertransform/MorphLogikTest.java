/*
 * Checks the handlers that draw an entity or the local player as its morph's form instead of its
 * model, run through MixinBruecke as their mixins run them. Gestalt is a form type used only here;
 * its renderer writes each body or arm draw into GEZEICHNET. Spieler gives a LocalPlayer the morph
 * that the player mixin adds. A body draw is accepted at once but made only when the level fires
 * its after-solid-features event, while an arm draw happens immediately.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.AnchorForm;
import braridor.bbs_mod.forms.renderers.FormRenderer;
import braridor.bbs_mod.forms.renderers.FormRenderingContext;
import braridor.bbs_mod.morphing.IMorphProvider;
import braridor.bbs_mod.morphing.Morph;
import braridor.bbs_mod.ui.Bedienung;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.InteractionHand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Entities and the player drawn as the form of their morph, called as their mixins would. */
class MorphLogikTest
{
    /** A form type of this test only; its renderer notes what it drew. */
    static class Gestalt extends AnchorForm
    {}

    /** The player as the loader makes it: with the morph the editor's player mixin adds. */
    static class Spieler extends LocalPlayer implements IMorphProvider
    {
        final Morph morph = new Morph();

        Spieler(Minecraft spiel)
        {
            // Built from the running client's current player, so a player must already exist when
            // a test makes one.
            super(spiel, spiel.level, spiel.getConnection(), spiel.player.getGameProfile());
        }

        @Override
        public Morph getMorph()
        {
            return this.morph;
        }
    }

    private static final List<String> GEZEICHNET = new ArrayList<>();
    /**
     * The client's player from before the tests, restored after each test because the arm test
     * replaces it.
     */
    private static LocalPlayer vorher;

    @BeforeAll
    static void spielStarten()
    {
        Bedienung.dashboard();
        vorher = Minecraft.getInstance().player;
        // Registered once for every test: render records the light it was given, and renderArm
        // records the hand and whether a FormSammler is active.
        FormUtilsClient.register(Gestalt.class, (form) -> new FormRenderer<>(form)
        {
            @Override
            public void render(FormRenderingContext context)
            {
                GEZEICHNET.add("form " + context.light);
            }

            @Override
            public boolean renderArm(PoseStack stack, int light, LocalPlayer player, InteractionHand hand)
            {
                return GEZEICHNET.add("arm " + hand + " " + (FormSammler.aktiv() != null));
            }
        });
    }

    @AfterEach
    void zuruecksetzen()
    {
        Minecraft.getInstance().player = vorher;
        GEZEICHNET.clear();
    }

    @Test
    void gestaltWirdStattDesModellsGezeichnet()
    {
        Spieler spieler = new Spieler(Minecraft.getInstance());
        EntityRenderState zustand = new AvatarRenderState();

        // This light must reach the form's render context unchanged.
        zustand.lightCoords = 0xF000F0;
        MixinBruecke.rufe("EntitaetVersandLogik", "merken", zustand, spieler);
        // With no form on the morph, both handlers return false and the model draws as usual.
        assertEquals(false, MixinBruecke.rufe("EntitaetVersandLogik", "gezeichnet", zustand, new PoseStack(), new SubmitNodeStorage()));
        assertEquals(false, MixinBruecke.rufe("SpielerFormRendererLogik", "versatzUnterdruecken", zustand));

        spieler.morph.setForm(new Gestalt());
        // Once the morph holds a Gestalt, gezeichnet returns true for the body draw, and so does
        // versatzUnterdruecken for the same state.
        assertEquals(true, MixinBruecke.rufe("EntitaetVersandLogik", "gezeichnet", zustand, new PoseStack(), new SubmitNodeStorage()));
        assertEquals(true, MixinBruecke.rufe("SpielerFormRendererLogik", "versatzUnterdruecken", zustand));

        // The form is drawn after the level's solid features.
        assertTrue(GEZEICHNET.isEmpty());
        // Nothing is drawn until the event fires; then the form draws once, with the state's
        // light.
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().afterSolidFeatures(null);
        assertEquals(List.of("form " + 0xF000F0), GEZEICHNET);
    }

    @Test
    void armDerGestaltStattDesSkins()
    {
        Spieler spieler = new Spieler(Minecraft.getInstance());
        // The arguments in the order the arm handler takes them: stack, storage, light, hand; the
        // array is reused for both calls.
        Object[] argumente = {new PoseStack(), new SubmitNodeStorage(), 0xF000F0, InteractionHand.MAIN_HAND};

        // The arm handler gets no player argument, so Spieler is installed as the client's player.
        Minecraft.getInstance().player = spieler;
        assertEquals(false, MixinBruecke.rufe("SpielerFormRendererLogik", "arm", argumente));

        spieler.morph.setForm(new Gestalt());
        assertEquals(true, MixinBruecke.rufe("SpielerFormRendererLogik", "arm", argumente));
        // Exactly one arm draw, for the main hand, made while a FormSammler was active.
        assertEquals(List.of("arm MAIN_HAND true"), GEZEICHNET);
    }
}

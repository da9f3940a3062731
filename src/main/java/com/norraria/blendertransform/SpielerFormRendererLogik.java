/*
 * Lets a player's morph take over parts of player rendering: one check reports whether the player
 * behind a render state wears a morph with a form, and the other draws that form's arm for the
 * local player. Both return false when no morph form applies, so vanilla rendering goes on.
 */
package com.norraria.blendertransform;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.client.renderer.MorphRenderer;
import braridor.bbs_mod.forms.FormSammler;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.renderers.FormRenderer;
import braridor.bbs_mod.morphing.Morph;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;

/** Spieler mit Gestalt: unterdrueckt den Versatz und zeichnet den Arm der Gestalt. */
public final class SpielerFormRendererLogik {
    private SpielerFormRendererLogik() {}

    /** true, wenn der Spieler hinter dem Render-Zustand eine Gestalt mit Form traegt. */
    public static boolean versatzUnterdruecken(AvatarRenderState zustand) {
        Entity entitaet = MorphRenderer.entityVon(zustand);
        if (entitaet instanceof AbstractClientPlayer spieler) {
            Morph gestalt = Morph.getMorph(spieler);
            return gestalt != null && gestalt.getForm() != null;
        }
        return false;
    }

    /** Zeichnet den Formarm der aktuellen Gestalt; ohne Gestalt laeuft das Vanilla-Skin weiter. */
    public static boolean arm(PoseStack matrizen, SubmitNodeCollector sammler, int licht, InteractionHand hand) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return false;
        }
        Morph gestalt = Morph.getMorph(player);
        Form form = gestalt == null ? null : gestalt.getForm();
        if (form == null) {
            return false;
        }
        FormRenderer zeichner = FormUtilsClient.getRenderer(form);
        // A form without a renderer leaves the vanilla arm in place.
        if (zeichner == null) {
            return false;
        }
        // A one-element array carries the result out of the lambda, because a captured local must
        // be effectively final.
        boolean[] gezeichnet = new boolean[1];
        // If FormSammler.mitSammler never runs the lambda, the slot stays false and the vanilla
        // arm is drawn instead.
        FormSammler.mitSammler(sammler, () ->
            gezeichnet[0] = zeichner.renderArm(matrizen, licht, player, hand));
        return gezeichnet[0];
    }
}

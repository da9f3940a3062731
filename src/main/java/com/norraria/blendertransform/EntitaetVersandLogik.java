/*
 * Ties a render state to its entity, then draws living entities through the morph renderer. merken
 * has to run first so that gezeichnet can find the entity again from the state.
 */
package com.norraria.blendertransform;

import com.mojang.blaze3d.vertex.PoseStack;

import braridor.bbs_mod.client.renderer.MorphRenderer;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EntitaetVersandLogik
{
    private EntitaetVersandLogik()
    {}

    public static void merken(EntityRenderState zustand, Entity entitaet)
    {
        // A null state is skipped, and with nothing stored, gezeichnet later returns false.
        if (zustand != null)
        {
            ((FabricRenderState) zustand).setData(MorphRenderer.ENTITY_AM_ZUSTAND, entitaet);
        }
    }

    /**
     * Returns true when the morph renderer drew the entity, and false for anything that is not a
     * living entity.
     */
    public static boolean gezeichnet(EntityRenderState zustand, PoseStack matrizen, SubmitNodeCollector sammler)
    {
        Entity entitaet = MorphRenderer.entityVon(zustand);

        if (!(entitaet instanceof LivingEntity lebendig))
        {
            return false;
        }

        // The partial tick of the current frame is read here and passed to both render paths.
        float teilTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Players try the player renderer first. If it returns false, they fall through to the
        // general living-entity path.
        if (lebendig instanceof AbstractClientPlayer spieler
            && MorphRenderer.renderPlayer(spieler, 0.0F, teilTick, matrizen, sammler, zustand.lightCoords))
        {
            return true;
        }

        // The overlay turns on the hurt tint while hurtTime or deathTime is above zero.
        int ueberlagerung = OverlayTexture.pack(0.0F, lebendig.hurtTime > 0 || lebendig.deathTime > 0);

        return MorphRenderer.renderLivingEntity(lebendig, 0.0F, teilTick, matrizen,
            sammler, zustand.lightCoords, ueberlagerung);
    }
}

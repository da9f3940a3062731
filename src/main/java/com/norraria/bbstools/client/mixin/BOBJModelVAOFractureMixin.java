/*
 * Redirects the draw call inside the BOBJ model VAO's drawing method through a bridge call that
 * may take over or suppress the draw. The VAO instance, the render pass and all four draw
 * arguments are forwarded unchanged, so the logic sees exactly what the original call would have
 * drawn.
 */
package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.mojang.blaze3d.systems.RenderPass;

import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Leitet jeden {@code RenderPass.draw}-Aufruf in {@code BOBJModelVAO.zeichnen}
 * an {@code BOBJModelVAOFractureLogik.bedingtZeichnen} weiter. Meldet die
 * Logik nicht {@code true} zurueck, wird der Original-Draw-Call
 * unveraendert ausgefuehrt.
 */
@Mixin(value = BOBJModelVAO.class, remap = false)
public abstract class BOBJModelVAOFractureMixin
{
    @Redirect(
        method = "zeichnen",
        at = @At(
            value = "INVOKE",
            target = "Lcom/mojang/blaze3d/systems/RenderPass;draw(IIII)V"
        )
    )
    private void bbstools$bedingtZeichnen(RenderPass pass, int vertexCount, int instanceCount, int firstVertex, int firstInstance)
    {
        Object resultat = MixinBruecke.rufe("BOBJModelVAOFractureLogik", "bedingtZeichnen", this, pass, vertexCount, instanceCount, firstVertex, firstInstance);
        // Only a Boolean true counts as handled; null, false or a result of any other type falls
        // through to the original draw.
        boolean abgebrochen = (resultat instanceof Boolean wahr) && wahr;

        if (!abgebrochen)
        {
            pass.draw(vertexCount, instanceCount, firstVertex, firstInstance);
        }
    }
}

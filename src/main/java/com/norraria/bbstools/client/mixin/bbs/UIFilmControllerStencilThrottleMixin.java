/*
 * At the start of each UIFilmController.renderStencil, passes the controller, the UI context and
 * the alt-key flag to the "UIFilmControllerStencilThrottleLogik"/"throttlePick" bridge call. A
 * true result cancels that stencil render. The unique fields add per-controller storage for mouse
 * position, alt state and a time. The bridge receives the controller itself, so it has access to
 * that instance.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.film.controller.UIFilmController;
import braridor.bbs_mod.ui.framework.UIContext;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = UIFilmController.class, remap = false)
public abstract class UIFilmControllerStencilThrottleMixin
{
    /**
     * Starts at Integer.MIN_VALUE rather than 0, so a cursor at 0,0 differs from the initial
     * state.
     */
    @Unique private int bbstools$lastMouseX = Integer.MIN_VALUE;
    @Unique private int bbstools$lastMouseY = Integer.MIN_VALUE;
    @Unique private boolean bbstools$lastAlt = false;
    @Unique private long bbstools$lastRunMs = 0L;

    @Inject(method = "renderStencil", at = @At("HEAD"), cancellable = true, remap = false)
    private void bbstools$throttlePick(LevelRenderContext renderContext, UIContext context, boolean altPressed, CallbackInfo ci)
    {
        // The level render context is not passed on.
        if (MixinBruecke.rufeUndAbbrechen("UIFilmControllerStencilThrottleLogik", "throttlePick", this, context, altPressed))
        {
            ci.cancel();
        }
    }
}

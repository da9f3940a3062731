package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.framework.elements.utils.Batcher2D;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Passes the colour handed to {@link Batcher2D#box} through
 * {@code FarbFilterLogik.hintergrundAlpha}, so background boxes can be drawn
 * with an adjusted alpha. If the logic returns no integer, the original
 * colour is kept.
 */
@Mixin(value = Batcher2D.class, remap = false)
public abstract class Batcher2DBackgroundAlphaMixin
{
    /**
     * Per-call hook on the {@code box(float, float, float, float, int)}
     * overload.
     */
    @ModifyVariable(method = "box(FFFFI)V", at = @At("HEAD"), argsOnly = true, require = 0)
    private int bbstools$tintBoxBackground(int color)
    {
        // argsOnly at HEAD replaces the parameter itself, so the whole method uses the returned
        // colour. Only the FFFFI overload is hooked.
        Object result = MixinBruecke.rufe("FarbFilterLogik", "hintergrundAlpha", color);

        return (result instanceof Integer elem) ? elem : color;
    }
}

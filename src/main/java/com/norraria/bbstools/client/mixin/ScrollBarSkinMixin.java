package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import braridor.bbs_mod.ui.utils.Scroll;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Mixin on the scrollbar color choice in {@code Scroll.bar}.
 */
@Mixin(value = Scroll.class, remap = false)
public abstract class ScrollBarSkinMixin
{
    /**
     * Rewrites the scrollbar color argument at HEAD; if the bridge returns no
     * Integer, the original color is kept.
     */
    @ModifyVariable(
        method = "bar(Lbraridor/bbs_mod/ui/framework/elements/utils/Batcher2D;IIIII)V",
        at = @At("HEAD"),
        argsOnly = true,
        ordinal = 4
    )
    private static int bbstools$tintScrollbar(int color)
    {
        // ordinal 4 selects the fifth int argument of bar, which is the color. The other ints pass
        // through untouched.
        Object farbe = MixinBruecke.rufe("OberflaechenFarbenLogik", "scrollbalken", color);
        // Anything but an Integer, including null, keeps the original color.
        return farbe instanceof Integer wert ? wert : color;
    }
}

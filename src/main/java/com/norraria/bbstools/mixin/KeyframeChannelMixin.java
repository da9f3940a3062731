/*
 * Replaces ArrayList construction in KeyframeChannel's constructors with
 * KeyframeChannelLazyLogik.lazyArrayList.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.KeyframeChannelLazyLogik;

import java.util.ArrayList;

import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** A channel's keyframe list is made by the lazy-list switch. */
@Mixin(value = KeyframeChannel.class, remap = false)
public class KeyframeChannelMixin
{
    /**
     * Matches every new ArrayList in the constructors; the return type means the logik's list must
     * still be an ArrayList.
     */
    @Redirect(method = "<init>", at = @At(value = "NEW", target = "java/util/ArrayList"))
    private ArrayList<Object> bbstools$liste()
    {
        return KeyframeChannelLazyLogik.lazyArrayList();
    }
}

package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import java.util.List;

import braridor.bbs_mod.ui.film.UIClips;
import braridor.bbs_mod.utils.clips.Clip;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Guards {@code dragLeftEdge/dragRightEdge} in {@link UIClips}: the
 * {@code UIClipsDragEdgeGuardLogik} decides whether the edge drag must be aborted,
 * in which case the original method is cancelled.
 */
@Mixin(UIClips.class)
public abstract class UIClipsDragEdgeCrashFixMixin
{
    /**
     * Hook on {@link UIClips#dragLeftEdge(List, int, int)} at HEAD - cancels the drag
     * when the guard logic asks for it.
     */
    @Inject(method = "dragLeftEdge", at = @At("HEAD"), cancellable = true, require = 0)
    private void bbstools$guardDragLeftEdge(List<Clip> clip, int offsetX, int length, CallbackInfo ci)
    {
        // The logic only receives the UIClips instance, not clip, offsetX or length. A false
        // answer lets the vanilla drag run unchanged.
        if (MixinBruecke.rufeUndAbbrechen("UIClipsDragEdgeGuardLogik", "abbrechen", (Object) this)) ci.cancel();
    }

    /**
     * Hook on {@link UIClips#dragRightEdge(List, int, int)} at HEAD - cancels the drag
     * when the guard logic asks for it.
     */
    @Inject(method = "dragRightEdge", at = @At("HEAD"), cancellable = true, require = 0)
    private void bbstools$guardDragRightEdge(List<Clip> clip, int offsetX, int length, CallbackInfo ci)
    {
        // Same logic key and method as the left edge, so a single abbrechen decision covers both
        // drag directions.
        if (MixinBruecke.rufeUndAbbrechen("UIClipsDragEdgeGuardLogik", "abbrechen", (Object) this)) ci.cancel();
    }
}

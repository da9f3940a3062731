package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a per-row cache bar over each entry of the replay list.
 */
@Mixin(value = UIReplayList.class, remap = false)
public abstract class UIReplayListCacheBarMixin
{
    @org.spongepowered.asm.mixin.Shadow
    public braridor.bbs_mod.ui.film.UIFilmPanel panel;

    // Bridge handle is re-resolved whenever the render frame stamp changes
    private static long bbstools$griffFrameStamp = Long.MIN_VALUE;

    private static java.lang.invoke.MethodHandle bbstools$drawGriff;

    /**
     * TAIL runs after the row has been drawn, so the bar is drawn over it.
     */
    @Inject(method = "renderElementPart", at = @At("TAIL"), remap = false)
    private void bbstools$cacheBar(UIContext context, Replay element, int i, int x, int y, boolean hover, boolean selected, CallbackInfo ci)
    {
        bbstools$refreshGriff();

        UIElement self = (UIElement) (Object) this;
        // Both casts rely on UIReplayList being a UIList and a UIElement.
        UIList<?> list = (UIList<?>) (Object) this;

            try
        {
            if (bbstools$drawGriff != null)
            {
                // Nine values are passed, matching the 9 given to griff. The casts fix the argument
                // types for the invoke call. A throw only leaves this row without its bar.
                bbstools$drawGriff.invoke(panel, context, (Object) element, i, (int) self.area.x, (int) self.area.y, (int) self.area.w, (int) list.scroll.scrollItemSize, (double) list.scroll.getScroll());
            }
        }
        catch (Throwable t) {}
    }

    private static void bbstools$refreshGriff()
    {
        long stamp = BBSPerfConfig.bbsRenderHeadNs;

            if (stamp != bbstools$griffFrameStamp)
        {
            bbstools$griffFrameStamp = stamp;
            bbstools$drawGriff = MixinBruecke.griff("UIReplayListCacheBarLogik", "draw", 9);
        }
    }
}

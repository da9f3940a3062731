package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import java.util.Map;

import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

import org.joml.Vector2i;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the logic drop stale saved overlay sizes from {@code UIOverlay.sizes} before a
 * panel is set up.
 */
@Mixin(value = UIOverlay.class, remap = false)
public abstract class UIOverlayMinSizeMixin
{
    /**
     * Static shadow of UIOverlay's saved size map. The logic receives this same map object, so
     * entries it removes are gone from UIOverlay too.
     */
    @Shadow @Final private static Map<String, Vector2i> sizes;

    /**
     * Hook on {@link UIOverlay#setupPanel(UIContext, UIOverlay, UIOverlayPanel)} at
     * HEAD; passes the panel and the saved sizes to
     * {@code UiOverlayMinSizeLogik#invalidateStaleSize}.
     */
    @Inject(method = "setupPanel", at = @At("HEAD"))
    private static void bbstools$invalidateStaleSize(UIContext context, UIOverlay overlay,
            UIOverlayPanel panel, CallbackInfo ci)
    {
        // Runs at HEAD, before any setupPanel code, so entries removed here are already absent
        // when the method body runs.
        MixinBruecke.rufe("UiOverlayMinSizeLogik", "invalidateStaleSize", panel, sizes);
    }
}

package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import net.minecraft.util.LightCoordsUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vordergrundbeleuchtung in der Vorschau normalisieren.
 *
 * Am RETURN von {@link LightCoordsUtil#pack(int, int)} wird die Bridge gefragt; liefert
 * sie einen Wert, ersetzt dieser das gepackte Licht (volle Helligkeit). Liefert sie
 * {@code null}, bleibt das Ergebnis unverändert.
 *
 * {@code require = 0}: passt die Signatur nicht, wird der Mixin übersprungen und das
 * Spiel startet trotzdem.
 */
@Mixin(LightCoordsUtil.class)
public abstract class PreviewLightOverrideMixin
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/light-override");
    private static boolean loggedFirstOverride = false;

    /**
     * Injiziert NACH der Ausführung von {@code pack} und ersetzt das Ergebnis, wenn die
     * Bridge einen Wert liefert; sonst bleibt das Ergebnis erhalten.
     */
    @Inject(
            method = "pack(II)I",
            at = @At("RETURN"),
            cancellable = true,
            require = 0
    )
    private static void bbstools$forceBrightInPreview(int blockLight, int skyLight,
                                                      CallbackInfoReturnable<Integer> cir)
    {
        // Bridge gibt null zurück, wenn nichts ersetzt werden soll
        Object hell = MixinBruecke.rufe("VorschauLichtLogik", "volleHelligkeit");
        // A null answer means no override, so the value vanilla packed from blockLight and
        // skyLight is returned unchanged.
        if (hell != null)
        {
            // The cast expects an Integer, and any other non-null type throws ClassCastException.
            // Because this is a static hook on pack, the bridge is asked on every light lookup.
            cir.setReturnValue((Integer) hell);
        }
    }
}

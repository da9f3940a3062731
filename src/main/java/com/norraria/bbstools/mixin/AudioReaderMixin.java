/*
 * Runs AudioReaderLogik.read before every call of the editor's static read. A non-null wave
 * becomes the result and the original body is skipped; null lets the original reader run.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.AudioReaderLogik;

import braridor.bbs_mod.audio.AudioReader;
import braridor.bbs_mod.audio.Wave;
import braridor.bbs_mod.resources.AssetProvider;
import braridor.bbs_mod.resources.Link;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** MP3 and FLAC assets are read by the companion's decoders; other files by the editor's reader. */
@Mixin(value = AudioReader.class, remap = false)
public class AudioReaderMixin
{
    @Inject(method = "read", at = @At("HEAD"), cancellable = true)
    private static void bbstools$read(AssetProvider provider, Link link, CallbackInfoReturnable<Wave> cir) throws Exception
    {
        Wave wave = AudioReaderLogik.read(provider, link);

        // Exceptions from the logik propagate out of read, as the handler declares throws
        // Exception.
        if (wave != null)
        {
            cir.setReturnValue(wave);
        }
    }
}

package com.norraria.bbstools.kernel.logik;

import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * Prueft, ob ein leerer Keyframe-Kanal uebersprungen werden kann.
 */
public final class LeerkanalUeberspringenLogik
{
    private LeerkanalUeberspringenLogik()
    {}

    /**
     * @return {@code true} wenn die Engine-Methode am Aufruf-Eingang mit
     *     {@code return;} verlassen werden soll, {@code false} wenn sie
     *     normal weiterlaufen darf.
     */
    public static boolean ueberspringen(KeyframeChannel<?> kanal)
    {
        // The flag is checked first, and a null channel never skips, so isEmpty is only called on
        // an existing channel.
        return BBSPerfConfig.ENABLE_EMPTY_CHANNEL_SKIP && kanal != null && kanal.isEmpty();
    }
}

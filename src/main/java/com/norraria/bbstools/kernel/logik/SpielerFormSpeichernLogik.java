package com.norraria.bbstools.kernel.logik;

import braridor.bbs_mod.morphing.IMorphProvider;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Speichern und Laden der Morph-Form eines Spielers.
 */
public final class SpielerFormSpeichernLogik
{
    private SpielerFormSpeichernLogik()
    {}

    /**
     * Schreibt die aktive Morph-Form als <code>"BBSMorph"</code>
     * in die Ausgabe.
     */
    public static void schreiben(Object spieler, ValueOutput ausgabe)
    {
        if (spieler instanceof IMorphProvider traeger)
        {
            // Only a CompoundTag result is written; any other tag type or null leaves no
            // "BBSMorph" entry.
            if (traeger.getMorph().toNbt() instanceof CompoundTag daten)
            {
                ausgabe.store("BBSMorph", CompoundTag.CODEC, daten);
            }
        }
    }

    /**
     * Liest eine gespeicherte <code>"BBSMorph"</code>-Form aus der Eingabe,
     * falls vorhanden.
     */
    public static void lesen(Object spieler, ValueInput eingabe)
    {
        if (spieler instanceof IMorphProvider traeger)
        {
            // A missing key leaves the current morph unchanged. The key must match the one
            // schreiben stores.
            eingabe.read("BBSMorph", CompoundTag.CODEC)
                .ifPresent((daten) -> traeger.getMorph().fromNbt(daten));
        }
    }
}

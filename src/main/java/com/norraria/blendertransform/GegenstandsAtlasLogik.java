/*
 * Points drawing at one square slot of an atlas texture and later puts the earlier target and area
 * back. vorDemSlot saves the current Zeichenziel textures and Zeichenbereich area in static
 * fields, and nachDemSlot restores them and clears the fields, so calls must pair one to one
 * without nesting.
 */
package com.norraria.blendertransform;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTextureView;

import braridor.bbs_mod.graphics.Zeichenbereich;
import braridor.bbs_mod.graphics.Zeichenziel;

public final class GegenstandsAtlasLogik
{
    private static GpuTextureView alteFarbe;
    private static GpuTextureView alteTiefe;
    private static RenderPass.RenderArea alterBereich;

    private GegenstandsAtlasLogik()
    {}

    public static void vorDemSlot(GpuTextureView farbe, GpuTextureView tiefe,
                                  int spalte, int zeile, int slot, int groesse)
    {
        alteFarbe = Zeichenziel.farbe();
        alteTiefe = Zeichenziel.tiefe();
        alterBereich = Zeichenbereich.aktiv();
        /* Ziel auf den Atlas setzen und den Bereich auf das Slot-Feld begrenzen
         * (die Zeile wird von unten gezaehlt). */
        Zeichenziel.setzen(farbe, tiefe);
        // For slot 16, groesse 256, spalte 2, zeile 3 this gives x 32, y 256 - 48 - 16 = 192,
        // width and height 16.
        Zeichenbereich.setzen(spalte * slot, groesse - zeile * slot - slot, slot, slot);
    }

    public static void nachDemSlot()
    {
        Zeichenziel.setzen(alteFarbe, alteTiefe);

        // When no area was active before, the area is released rather than set.
        if (alterBereich == null)
        {
            Zeichenbereich.freigeben();
        }
        else
        {
            Zeichenbereich.setzen(alterBereich.x(), alterBereich.y(),
                                  alterBereich.width(), alterBereich.height());
        }

        alteFarbe = null;
        alteTiefe = null;
        alterBereich = null;
    }
}

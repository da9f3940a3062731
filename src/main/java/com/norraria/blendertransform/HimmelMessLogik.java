/*
 * Counts each sky extraction at a Messpunkt, labelled with details of the call.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.graphics.Messpunkt;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.level.SkyRenderState;

public final class HimmelMessLogik
{
    private HimmelMessLogik()
    {
    }

    /**
     * Zaehlt jede Himmels-Extraktion am Messpunkt "sky.extract".
     */
    public static void himmelGemessen(float teilbild, Camera kamera, SkyRenderState zustand)
    {
        // The label names the state's simple class name and the partial tick, and records the
        // camera only as "null" or "da".
        Messpunkt.zaehle("sky.extract", "zustand=" + (zustand == null ? "null" : zustand.getClass().getSimpleName()) + " | teilbild=" + teilbild + " | kamera=" + (kamera == null ? "null" : "da"));
    }
}

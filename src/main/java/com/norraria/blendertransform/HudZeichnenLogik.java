/*
 * Brackets HUD drawing around the camera controller state. anfang either runs
 * BBSRendering.onRenderBeforeScreen for a PlayCameraController or BBSRendering.fuellen otherwise,
 * and starts tracker HUD rendering when a controller is current. ende finishes BBSRendering, ends
 * tracker HUD rendering and hides the HUD again under the same condition, so it is meant to follow
 * anfang.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.camera.clips.misc.TrackerClientClip;
import braridor.bbs_mod.camera.controller.ICameraController;
import braridor.bbs_mod.camera.controller.PlayCameraController;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.client.GuiZeichner;
import braridor.bbs_mod.client.HudSichtbarkeit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class HudZeichnenLogik
{
    private HudZeichnenLogik()
    {}

    public static boolean anfang()
    {
        Minecraft spiel = Minecraft.getInstance();
        GuiGraphicsExtractor zeichner = GuiZeichner.neuFuerBild(spiel);
        ICameraController aktuell = BBSModClient.getCameraController().getCurrent();

        if (aktuell instanceof PlayCameraController)
        {
            BBSRendering.onRenderBeforeScreen();

            if (!TrackerClientClip.shouldRenderHud())
            {
                // A true return means a PlayCameraController is current and the tracker says the
                // HUD should not render; tracker rendering is not started then.
                return true;
            }
        }
        else
        {
            BBSRendering.fuellen();
        }

        // Under this condition visibility is set with verstecken(false) here and with
        // verstecken(true) at the end of ende.
        if (TrackerClientClip.shouldRenderHud() && aktuell != null)
        {
            HudSichtbarkeit.verstecken(false);
            TrackerClientClip.beginHudRendering(zeichner);
        }

        return false;
    }

    public static void ende()
    {
        GuiGraphicsExtractor zeichner = GuiZeichner.aktuell(Minecraft.getInstance());
        BBSRendering.abschliessen();
        // endHudRendering is called every time, whether or not beginHudRendering ran.
        TrackerClientClip.endHudRendering(zeichner);

        if (TrackerClientClip.shouldRenderHud() && BBSModClient.getCameraController().getCurrent() != null)
        {
            HudSichtbarkeit.verstecken(true);
        }
    }
}

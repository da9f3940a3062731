/*
 * Supplies camera overrides. stellung returns a pose and blickwinkel a field of view, each taken
 * from the extension preview when one is rendering, else from the BBS camera controller. Both
 * return null when no controller is current.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.camera.controller.CameraController;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.client.Erweiterungen;
import braridor.bbs_mod.items.GunZoom;

import org.joml.Vector3d;

public final class KameraLogik
{
    private KameraLogik()
    {}

    public static double[] stellung(float teilTick)
    {
        if (Erweiterungen.vorschauRendert())
        {
            return Erweiterungen.vorschau.stellung();
        }
        CameraController regler = BBSModClient.getCameraController();
        // setup runs before the current check, so the controller is updated even when the result
        // is null.
        regler.setup(regler.camera, teilTick);
        if (regler.getCurrent() == null)
        {
            return null;
        }
        Vector3d pos = regler.getPosition();
        // Layout: x, y, z, yaw, pitch.
        return new double[] { pos.x, pos.y, pos.z, regler.getYaw(), regler.getPitch() };
    }

    public static Float blickwinkel(boolean weltFov, float vanilla)
    {
        if (Erweiterungen.vorschauRendert())
        {
            return Erweiterungen.vorschau.blickwinkel();
        }
        GunZoom zoom = BBSModClient.getGunZoom();
        // The gun zoom value takes priority over the controller fov.
        if (zoom != null)
            return zoom.getFOV(vanilla);
        CameraController regler = BBSModClient.getCameraController();
        // null is also returned during the Iris shadow pass.
        if (regler.getCurrent() == null || BBSRendering.isIrisShadowPass())
        {
            return null;
        }
        double fov = regler.getFOV();
        if (!weltFov && !BBSSettings.editorHandSprintFov.get().booleanValue())
        {
            float sprint = PositionFovLogik.sprintFaktor();
            // Only a sprint factor above 1.001 divides the fov: 70 with a factor of 1.15 gives
            // about 60.9.
            if (sprint > 1.001F)
                fov /= sprint;
        }
        return (float) fov;
    }
}

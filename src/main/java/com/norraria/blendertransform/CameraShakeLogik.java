/*
 * Adds the current camera shake offsets to a yaw and a pitch value while a shake is active, and
 * otherwise returns them unchanged.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.fracture.CameraShakeManager;

public final class CameraShakeLogik
{
    private CameraShakeLogik()
    {}

    public static float yaw(float yaw)
    {
        if (!CameraShakeManager.isActive())
        {
            return yaw;
        }

        // The shake advances only here, so pitch uses whatever offset the last yaw call produced.
        // Calling yaw before pitch keeps both on the same frame.
        CameraShakeManager.tickFrame();

        return yaw + CameraShakeManager.currentYawDelta();
    }

    public static float pitch(float pitch)
    {
        if (!CameraShakeManager.isActive())
        {
            return pitch;
        }

        return pitch + CameraShakeManager.currentPitchDelta();
    }
}

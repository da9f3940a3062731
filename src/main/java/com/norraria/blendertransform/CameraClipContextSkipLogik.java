/*
 * Reports whether a camera clip should be skipped by the main camera apply, and this holds only
 * for BBSToolsAddCameraClip instances.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.clip.BBSToolsAddCameraClip;

import braridor.bbs_mod.utils.clips.Clip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CameraClipContextSkipLogik
{
    private CameraClipContextSkipLogik()
    {}

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/clip-skip");

    private static boolean gemeldet;

    public static boolean ueberspringen(Clip clip)
    {
        if (!(clip instanceof BBSToolsAddCameraClip))
        {
            return false;
        }

        // The flag is static, so the notice is written only on the first skip for the whole run,
        // not once per clip.
        if (!gemeldet)
        {
            gemeldet = true;
            LOG.info("Hauptkamera-apply fuer BBSToolsAddCameraClip uebersprungen — "
                + "die Alt-Kamera bleibt auf ihrer Kachel");
        }

        return true;
    }
}

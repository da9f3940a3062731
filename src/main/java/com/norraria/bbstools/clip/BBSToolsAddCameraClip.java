package com.norraria.bbstools.clip;

import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Marker subclass of {@link TrackerClip} for the BBS Tools "Add Camera"
 * clip; {@link #create()} returns this type so copies keep it.
 */
public class BBSToolsAddCameraClip extends TrackerClip
{
    @Override
    protected Clip create()
    {
        // If this returned a plain TrackerClip, copies would lose the Add Camera type.
        return new BBSToolsAddCameraClip();
    }
}

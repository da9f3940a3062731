/*
 * Shows a BBSToolsAddCameraClip in the film editor using the tracker clip editor as it is, adding
 * nothing.
 */
package com.norraria.bbstools.client.clip;

import com.norraria.bbstools.clip.BBSToolsAddCameraClip;

import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.UITrackerClip;

public class UIBBSToolsAddCameraClip extends UITrackerClip
{
    public UIBBSToolsAddCameraClip(BBSToolsAddCameraClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }
}

package braridor.bbs_mod.actions.types;

import braridor.bbs_mod.utils.clips.Clip;

/**
 * Clip einer aufgezeichneten Spieleraktion.
 */
public abstract class ActionClip extends Clip
{
    /**
     * Clips, die nur der Client ausfuehrt.
     */
    public boolean isClient()
    {
        return false;
    }
}

/*
 * Camera clip whose apply first passes the clip to the context, then lets the subclass change the
 * given position in applyClip.
 */
package braridor.bbs_mod.camera.clips;

import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;

/**
 * Clip, der die Kameraposition veraendert.
 */
public abstract class CameraClip extends Clip
{
    public void apply(ClipContext context, Position position)
    {
        context.apply(this);
        this.applyClip(context, position);
    }

    protected abstract void applyClip(ClipContext context, Position position);
}

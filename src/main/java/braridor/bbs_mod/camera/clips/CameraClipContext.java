package braridor.bbs_mod.camera.clips;

import io.netty.util.collection.IntObjectMap;

import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;

/**
 * Kontext der Kamera-Zeitleiste: wendet Kamera-Clips auf eine Position an und kennt die
 * Entitaeten des Films (nach Replay-Index), denen Clips folgen koennen.
 */
public class CameraClipContext extends ClipContext
{
    public IntObjectMap<IEntity> entities;

    /**
     * Wendet einen Kamera-Clip auf die Position an.
     *
     * @return ob der Clip angewendet wurde (andere Clip-Arten nicht)
     */
    public boolean apply(Clip clip, Position position)
    {
        if (clip instanceof CameraClip cameraClip)
        {
            cameraClip.apply(this, position);

            return true;
        }

        return false;
    }

    @Override
    protected boolean applyClip(Clip clip, Object target)
    {
        return target instanceof Position position && this.apply(clip, position);
    }
}

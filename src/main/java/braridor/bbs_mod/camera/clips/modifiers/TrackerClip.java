package braridor.bbs_mod.camera.clips.modifiers;

import braridor.bbs_mod.camera.clips.CameraClip;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;

/**
 * Kamera-Modifikator mit eigenem Sichtfeld.
 */
public class TrackerClip extends CameraClip
{
    public final ValueFloat fov = new ValueFloat("fov", 70F, 1F, 179F);

    public TrackerClip()
    {
        this.add(this.fov);
    }

    @Override
    protected void applyClip(ClipContext context, Position position)
    {
        position.angle.fov = this.fov.get();
    }

    @Override
    protected Clip create()
    {
        return new TrackerClip();
    }
}

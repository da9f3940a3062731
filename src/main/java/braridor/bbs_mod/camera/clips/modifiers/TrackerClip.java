package braridor.bbs_mod.camera.clips.modifiers;

import braridor.bbs_mod.camera.clips.CameraClip;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.camera.data.ValuePoint;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;

/**
 * Kamera-Modifikator mit eigenem Sichtfeld. Dazu gehoert ein Ziel: das Replay mit dem Index
 * {@link #selector}, mit Versatz {@link #offset} und Winkeln {@link #angle} (x = Neigung,
 * y = Gierung, z = Rollen), die Kameravorschau und Tracker der Begleit-Mod auswerten; dieser Clip
 * selbst setzt nur das Sichtfeld.
 */
public class TrackerClip extends CameraClip
{
    public final ValueFloat fov = new ValueFloat("fov", 70F, 1F, 179F);
    public final ValueInt selector = new ValueInt("selector", 0);
    public final ValuePoint offset = new ValuePoint("offset", new Point(0, 0, 0));
    public final ValuePoint angle = new ValuePoint("angle", new Point(0, 0, 0));

    public TrackerClip()
    {
        this.add(this.fov);
        this.add(this.selector);
        this.add(this.offset);
        this.add(this.angle);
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

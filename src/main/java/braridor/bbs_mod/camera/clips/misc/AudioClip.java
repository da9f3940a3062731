package braridor.bbs_mod.camera.clips.misc;

import braridor.bbs_mod.camera.clips.CameraClip;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.settings.values.core.ValueLink;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.ClipContext;

/**
 * Ton auf der Kamera-Zeitleiste: eine Audiodatei ab {@code offset} Ticks, mit Lautstaerke. Die
 * Kamera bleibt unberuehrt.
 */
public class AudioClip extends CameraClip
{
    public final ValueLink audio = new ValueLink("audio", null);
    /** Versatz in die Datei hinein, in Ticks. */
    public final ValueInt offset = new ValueInt("offset", 0);
    public final ValueFloat volume = new ValueFloat("volume", 1F, 0F, Float.POSITIVE_INFINITY);
    /** Raeumlicher Ton: 0 aus; 2 folgt dem Replay mit dem Index {@link #spatialSelector}. */
    public final ValueInt spatial = new ValueInt("spatial", 0);
    public final ValueInt spatialSelector = new ValueInt("spatial_selector", 0);
    /** Herkunft eines von Auto Audio angelegten Clips (Replay und Emitter); leer bei allen anderen. */
    public final ValueString autoAudio = new ValueString("auto_audio", "");

    public AudioClip()
    {
        this.add(this.audio);
        this.add(this.offset);
        this.add(this.volume);
        this.add(this.spatial);
        this.add(this.spatialSelector);
        this.add(this.autoAudio);
    }

    @Override
    protected void applyClip(ClipContext context, Position position)
    {}

    @Override
    protected Clip create()
    {
        return new AudioClip();
    }
}

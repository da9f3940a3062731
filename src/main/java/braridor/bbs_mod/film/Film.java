package braridor.bbs_mod.film;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.film.markers.Markers;
import braridor.bbs_mod.film.markers.TimerCues;
import braridor.bbs_mod.film.replays.Replays;
import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.utils.clips.Clips;

/**
 * Ein Film: Kamera-Zeitleiste, Replays, Marker und Timer. Die Kennung ist sein Name (und Dateiname);
 * als Wurzel des Wertebaums gehoert sie nicht zu den Pfaden darin.
 */
public class Film extends ValueGroup
{
    public final Clips camera = new Clips("camera", BBSMod.getFactoryCameraClips());
    public final Replays replays = new Replays("replays");
    public final Markers markers = new Markers("markers");
    public final TimerCues timerCues = new TimerCues("timer_cues");

    public Film()
    {
        super("");

        this.add(this.camera);
        this.add(this.replays);
        this.add(this.markers);
        this.add(this.timerCues);
    }
}

package braridor.bbs_mod.film.autoaudio;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * Wann ein Partikel-Ton zu zuenden ist: zu Beginn, wenn der Emitter dort nicht pausiert ist, und an jeder
 * Stelle, an der der {@code paused}-Kanal von pausiert auf aktiv wechselt. Bei einem schleifenden Replay
 * wird das ueber die Filmdauer je Zyklus wiederholt.
 */
public class AutoAudioZuendstellen
{
    /** Obergrenze der Zuendstellen; darueber wird abgeschnitten. */
    public static final int MAX_ZUENDSTELLEN = 512;

    /**
     * Ticks are in ascending order, free of duplicates, and at most MAX_ZUENDSTELLEN long.
     */
    public record Ergebnis(List<Integer> ticks, boolean abgeschnitten)
    {}

    public static Ergebnis finden(KeyframeChannel<Boolean> paused, boolean ruhewert, int filmDauer, int replayDauer)
    {
        // Without a loop the edge search is unbounded; with a loop only ticks 1 to replayDauer - 1
        // count.
        List<Integer> flanken = AutoAudioZuendstellen.flankenImZyklus(paused, ruhewert, replayDauer > 0 ? replayDauer : Integer.MAX_VALUE);
        /* Ist der Emitter bei Tick 0 aktiv, zuendet der Ton dort. */
        boolean startZuendet = !AutoAudioZuendstellen.wert(paused, 0, ruhewert);

        /* Ohne Schleife: Start und Flanken genau einmal. */
        if (replayDauer <= 0)
        {
            Set<Integer> ticks = new LinkedHashSet<>();

            if (startZuendet)
            {
                ticks.add(0);
            }

            ticks.addAll(flanken);

            return AutoAudioZuendstellen.begrenzen(ticks);
        }

        /* Am Schleifenumbruch zuendet es nur, wenn das Zyklusende pausiert war und der Start aktiv ist. */
        boolean endeWarPausiert = AutoAudioZuendstellen.wert(paused, replayDauer - 1, ruhewert);
        // If the cycle end was already active, the sound carries across the wrap and no new
        // ignition happens there.
        boolean umbruchZuendet = endeWarPausiert && startZuendet;
        // cycles = ceil(film / loop), at least 1. For example, film 250 and loop 100 give 3 cycles
        // with bases 0, 100 and 200; base 200 + edge 80 = 280 lies past the film end.
        int zyklen = Math.max(1, (int) Math.ceil((double) Math.max(filmDauer, 1) / replayDauer));

        Set<Integer> ticks = new LinkedHashSet<>();

        for (int zyklus = 0; zyklus < zyklen; zyklus++)
        {
            int basis = zyklus * replayDauer;

            if (zyklus == 0 ? startZuendet : umbruchZuendet)
            {
                ticks.add(basis);
            }

            for (int flanke : flanken)
            {
                ticks.add(basis + flanke);
            }

            // The check runs only after a whole cycle, so the set can exceed the cap; begrenzen
            // trims it and sets the flag.
            if (ticks.size() > AutoAudioZuendstellen.MAX_ZUENDSTELLEN)
            {
                break;
            }
        }

        return AutoAudioZuendstellen.begrenzen(ticks);
    }

    /** Ticks, an denen der Kanal von pausiert auf aktiv wechselt; {@code grenze} beschraenkt auf die Zykluslaenge. */
    private static List<Integer> flankenImZyklus(KeyframeChannel<Boolean> paused, boolean ruhewert, int grenze)
    {
        List<Integer> flanken = new ArrayList<>();

        if (paused == null || paused.isEmpty())
        {
            return flanken;
        }

        List<Keyframe<Boolean>> keyframes = paused.getKeyframes();

        // An edge needs a preceding keyframe; the state at tick 0 is covered by the start check.
        for (int i = 1; i < keyframes.size(); i++)
        {
            Keyframe<Boolean> davor = keyframes.get(i - 1);
            Keyframe<Boolean> danach = keyframes.get(i);
            // Rounded to the nearest tick. Tick 0 belongs to the start check, and ticks at or past
            // grenze belong to the next cycle.
            int tick = Math.round(danach.getTick());

            if (tick <= 0 || tick >= grenze)
            {
                continue;
            }

            // Only the values of adjacent keyframes are compared, not the interpolated values
            // between them.
            if (AutoAudioZuendstellen.istPausiert(davor.getValue(), ruhewert) && !AutoAudioZuendstellen.istPausiert(danach.getValue(), ruhewert))
            {
                flanken.add(tick);
            }
        }

        return flanken;
    }

    /** Ob der Emitter an {@code tick} pausiert ist; ohne Kanal gilt der Ruhewert. */
    public static boolean wert(KeyframeChannel<Boolean> paused, float tick, boolean ruhewert)
    {
        if (paused == null || paused.isEmpty())
        {
            return ruhewert;
        }

        return AutoAudioZuendstellen.istPausiert(paused.interpolate(tick, ruhewert), ruhewert);
    }

    private static boolean istPausiert(Boolean wert, boolean ruhewert)
    {
        // A null keyframe value counts as the rest value.
        return wert == null ? ruhewert : wert;
    }

    private static Ergebnis begrenzen(Set<Integer> ticks)
    {
        List<Integer> sortiert = new ArrayList<>(ticks);

        sortiert.sort(Integer::compareTo);

        if (sortiert.size() <= AutoAudioZuendstellen.MAX_ZUENDSTELLEN)
        {
            return new Ergebnis(sortiert, false);
        }

        // The list is sorted before cutting, so the earliest ticks are kept; the copy avoids
        // returning a view of the longer list.
        return new Ergebnis(new ArrayList<>(sortiert.subList(0, AutoAudioZuendstellen.MAX_ZUENDSTELLEN)), true);
    }
}

package braridor.bbs_mod.utils.clips;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Zustand, mit dem ein Clip angewendet wird.
 */
public class ClipContext
{
    /** Tick relativ zum Anfang des Clips. */
    public int relativeTick;
    /** Bruchteil zwischen zwei Ticks (0..1). */
    public float transition;
    /** Absoluter Tick auf der Zeitleiste. */
    public int ticks;

    /** Die Clips, unter denen {@link #applyUnderneath} sucht. */
    public Clips clips;
    /** Ebene des Clips, der gerade angewendet wird; darunter liegende Ebenen sind "darunter". */
    public int currentLayer = Integer.MAX_VALUE;

    /** Daten, die Clips waehrend eines Durchgangs fuer andere hinterlegen. */
    public final ClipData clipData = new ClipData();

    public ClipContext setup(int ticks, float transition)
    {
        this.ticks = ticks;
        this.transition = transition;

        return this;
    }

    /**
     * Beginnt einen Durchgang ueber {@code clips}: leert die Zwischenablage.
     */
    public ClipContext setup(Clips clips, int ticks, float transition)
    {
        this.clips = clips;
        this.currentLayer = Integer.MAX_VALUE;
        this.clipData.clear();

        return this.setup(ticks, transition);
    }

    public void apply(Clip clip)
    {
        this.relativeTick = this.ticks - clip.tick.get();
        this.currentLayer = clip.layer.get();
    }

    /**
     * Wendet am Tick die eingeschalteten Clips der Ebenen unter der aktuellen an (von unten nach
     * oben) und stellt danach den Zustand dieses Kontexts wieder her.
     *
     * @return ob ein Clip angewendet wurde
     */
    public boolean applyUnderneath(int tick, float transition, Object target)
    {
        if (this.clips == null)
        {
            return false;
        }

        int ticks = this.ticks;
        float oldTransition = this.transition;
        int relativeTick = this.relativeTick;
        int layer = this.currentLayer;
        boolean applied = false;

        for (Clip clip : this.clips.getClips(tick))
        {
            if (clip.layer.get() >= layer || !clip.enabled.get())
            {
                continue;
            }

            this.setup(tick, transition);
            applied |= this.applyClip(clip, target);
        }

        this.ticks = ticks;
        this.transition = oldTransition;
        this.relativeTick = relativeTick;
        this.currentLayer = layer;

        return applied;
    }

    /**
     * Wendet einen Clip auf das Ziel an; Unterklassen kennen ihre Clip- und Zielarten.
     *
     * @return ob der Clip angewendet wurde
     */
    protected boolean applyClip(Clip clip, Object target)
    {
        return false;
    }

    /**
     * Zwischenablage nach Schluessel; {@link #clear()} leert sie vor jedem Durchgang.
     */
    public static class ClipData
    {
        private final Map<String, Object> data = new HashMap<>();

        /**
         * Der Eintrag unter {@code key}; fehlt er, wird er mit {@code factory} angelegt.
         */
        @SuppressWarnings("unchecked")
        public <T> T get(String key, Supplier<T> factory)
        {
            return (T) this.data.computeIfAbsent(key, (k) -> factory.get());
        }

        public void clear()
        {
            this.data.clear();
        }
    }
}

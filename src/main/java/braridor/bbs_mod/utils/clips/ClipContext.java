package braridor.bbs_mod.utils.clips;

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

    public ClipContext setup(int ticks, float transition)
    {
        this.ticks = ticks;
        this.transition = transition;

        return this;
    }

    public void apply(Clip clip)
    {
        this.relativeTick = this.ticks - clip.tick.get();
    }
}

package braridor.bbs_mod.utils;

/**
 * Lets something happen at most once per {@link #duration} milliseconds: {@link #check()} is true
 * when that long has passed since the last mark, and marks again then.
 */
public class Timer
{
    public final long duration;

    private long time;

    public Timer(long duration)
    {
        this.duration = duration;
    }

    /** Starts the wait from now. */
    public void mark()
    {
        this.time = System.currentTimeMillis();
    }

    /** Whether the wait since the last mark is over; if so, the next wait starts now. */
    public boolean check()
    {
        return this.isTime();
    }

    /** Same as {@link #check()}. */
    public boolean isTime()
    {
        long now = System.currentTimeMillis();

        if (now - this.time < this.duration)
        {
            return false;
        }

        this.time = now;

        return true;
    }
}

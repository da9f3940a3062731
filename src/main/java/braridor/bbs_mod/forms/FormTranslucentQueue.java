package braridor.bbs_mod.forms;

/**
 * Whether translucent forms are held back to the end of the world pass (so they are drawn over
 * the level's own translucent layer) or drawn at once.
 */
public final class FormTranslucentQueue
{
    private static boolean aufgeschoben;

    private FormTranslucentQueue()
    {}

    /** Holds translucent forms back from here on (the start of the world pass). */
    public static void begin()
    {
        aufgeschoben = true;
    }

    /**
     * The held-back forms are due (the level's translucent layer or the end of the world pass):
     * from here on translucent forms are drawn at once. Nothing in this tree queues a form, so
     * there is nothing held back to draw.
     */
    public static void flush()
    {
        aufgeschoben = false;
    }

    /** Draws translucent forms at once until {@link #restore}; returns whether they were held back. */
    public static boolean suspend()
    {
        boolean war = aufgeschoben;

        aufgeschoben = false;

        return war;
    }

    public static void restore(boolean war)
    {
        aufgeschoben = war;
    }
}

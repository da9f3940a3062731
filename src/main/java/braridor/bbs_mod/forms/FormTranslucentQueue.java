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

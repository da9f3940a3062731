package braridor.bbs_mod.graphics;

/**
 * Das Standbild -- ein Schalter ueber die Systemeigenschaft
 * {@code bbs.standbild}, der den Bilduebergang anhaelt.
 */
public final class Standbild
{
    public static boolean an()
    {
        // Only the presence of the property counts. Any value turns the still frame on.
        return System.getProperty("bbs.standbild") != null;
    }

    /** Schaltet das Standbild und meldet den neuen Zustand als Wort. */
    public static String an(boolean ein)
    {
        if (ein)
        {
            System.setProperty("bbs.standbild", "1");
        }
        else
        {
            System.clearProperty("bbs.standbild");
        }

        return ein ? "an" : "aus";
    }

    /** Der echte Uebergang, wenn es weiterlaufen darf -- sonst 0. */
    public static float uebergang(float echter)
    {
        // While the still frame is on, this always returns 0, whatever is passed in.
        return an() ? 0f : echter;
    }

    private Standbild()
    {}
}

package braridor.bbs_mod.ui.film.utils;

import braridor.bbs_mod.ui.film.IUIClipsDelegate;

/**
 * What a clip editor calls after it changed its clip's data directly (not through a bound field).
 */
public final class UIFieldBinding
{
    private UIFieldBinding()
    {}

    /** Records the direct change as an undo step of its own and shows the data again. */
    public static void markTracksChanged(IUIClipsDelegate editor)
    {
        if (editor == null)
        {
            return;
        }

        editor.markLastUndoNoMerging();
        editor.fillData();
    }
}

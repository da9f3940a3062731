/*
 * Adds four time actions for selected clips to a context menu, in a fixed order: cut, shift, shift
 * duration and toggle enabled. Each action runs the matching Runnable passed in by the caller.
 * Nothing is added when the selection is empty.
 */
package braridor.bbs_mod.ui.film;

import java.util.List;

import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.utils.context.ContextMenuManager;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Gemeinsame Zeit-Aktionen fuer ausgewaehlte Clips im Kontextmenue.
 */
public final class UIClipSelectionActions
{
    private UIClipSelectionActions()
    {}

    /** Hängt Zeit-Aktionen an ein Kontextmenü, nur bei belegter Auswahl. */
    public static void add(ContextMenuManager menu, List<Clip> selected, Runnable cut, Runnable shift, Runnable shiftDuration, Runnable toggleEnabled)
    {
        // The list is only checked for being empty; the clips themselves are never read here,
        // since the runnables do the work.
        if (selected.isEmpty())
        {
            return;
        }

        menu.action(Icons.CUT, UIKeys.CAMERA_TIMELINE_CONTEXT_CUT, cut);
        menu.action(Icons.MOVE_TO, UIKeys.CAMERA_TIMELINE_CONTEXT_SHIFT, shift);
        menu.action(Icons.SHIFT_TO, UIKeys.CAMERA_TIMELINE_CONTEXT_SHIFT_DURATION, shiftDuration);
        menu.action(Icons.DISABLED, UIKeys.CAMERA_TIMELINE_KEYS_ENABLED, toggleEnabled);
    }
}

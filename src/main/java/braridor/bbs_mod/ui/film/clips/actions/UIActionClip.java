package braridor.bbs_mod.ui.film.clips.actions;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.film.clips.UIClip;

/**
 * The editor panel of an action clip (a clip on a replay's action track): the fields every clip
 * has; subclasses add the fields of their action.
 */
public class UIActionClip<T extends ActionClip> extends UIClip<T>
{
    public UIActionClip(T clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }
}

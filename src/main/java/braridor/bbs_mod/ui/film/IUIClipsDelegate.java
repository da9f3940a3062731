package braridor.bbs_mod.ui.film;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * What a clip editor, the clips timeline and the marker lane need from the editor hosting them.
 */
public interface IUIClipsDelegate
{
    /** The open film, or null. */
    Film getFilm();

    /** The playhead tick. */
    int getCursor();

    /** Whether the editor's keybinds may fire now. */
    boolean canUseKeybinds();

    /** The next change starts a new undo step instead of merging into the last one. */
    void markLastUndoNoMerging();

    /** Shows the data of the edited clip again (after it changed from outside). */
    void fillData();

    /** The clip being edited, or null. */
    Clip getClip();

    /** Changes the property of the edited clip through the consumer, as one undoable edit of all selected clips. */
    <T extends BaseValue> void editMultiple(T property, Consumer<T> consumer);

    /** All selected clips, the edited one included; empty when none is selected. */
    List<Clip> getMehrfachZiele();
}

package braridor.bbs_mod.ui.film.replays;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;

/**
 * The replays of the film open in the film panel, by name. It shows the film's own list, so
 * replays added to or removed from the film show up at once.
 */
public class UIReplayList extends UIList<Replay>
{
    public final UIFilmPanel panel;

    public UIReplayList(Consumer<List<Replay>> callback, UIFilmPanel panel)
    {
        super(callback);

        this.panel = panel;
    }

    /** Lists the replays of the film (none for null); the selection is cleared. */
    public void setFilm(Film film)
    {
        this.setList(film == null ? new ArrayList<>() : film.replays.getList());
    }

    @Override
    protected String elementToString(UIContext context, int i, Replay element)
    {
        return element.getName();
    }
}

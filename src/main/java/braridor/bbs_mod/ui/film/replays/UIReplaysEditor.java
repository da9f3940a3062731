package braridor.bbs_mod.ui.film.replays;

import java.util.List;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.overlays.UIReplaysOverlayPanel;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;

/**
 * The replays editor of the film panel: the list of the film's replays over the properties of
 * the replay picked in it. The keyframe editor of the picked replay is {@link #keyframeEditor}
 * (null while there is none).
 */
public class UIReplaysEditor extends UIElement
{
    public final UIFilmPanel filmPanel;
    public final UIReplaysOverlayPanel replaysList;
    public final UIReplayProperties replayProperties;
    public UIKeyframeEditor keyframeEditor;

    private Film film;
    private Replay replay;

    public UIReplaysEditor(UIFilmPanel filmPanel)
    {
        this.filmPanel = filmPanel;
        this.replaysList = new UIReplaysOverlayPanel(filmPanel, this::pickReplays);
        this.replayProperties = new UIReplayProperties(this);

        this.replaysList.relative(this).w(1F).h(0.55F);
        this.replayProperties.relative(this).y(0.55F).w(1F).h(0.45F);

        this.add(this.replaysList, this.replayProperties);
    }

    /** Shows the replays of the film (none for null); no replay is picked then. */
    public void setFilm(Film film)
    {
        this.film = film;
        this.replay = null;
        this.replaysList.replays.setFilm(film);
    }

    /** The picked replay, or null. */
    public Replay getReplay()
    {
        return this.replay;
    }

    /** Picks the replay (none for null, or a replay of another film) and selects it in the list. */
    public void setReplay(Replay replay)
    {
        if (replay != null && (this.film == null || !this.film.replays.getList().contains(replay)))
        {
            replay = null;
        }

        this.replay = replay;

        if (replay == null)
        {
            this.replaysList.replays.deselect();
        }
        else
        {
            this.replaysList.replays.setCurrent(replay);
        }
    }

    private void pickReplays(List<Replay> replays)
    {
        this.replay = replays.isEmpty() ? null : replays.get(0);
    }
}

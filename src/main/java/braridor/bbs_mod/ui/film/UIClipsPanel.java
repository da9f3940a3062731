package braridor.bbs_mod.ui.film;

import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * The camera editor of the film panel: the timeline of the open film's camera clips. The clip
 * picked on it is the one being edited.
 */
public class UIClipsPanel extends UIElement
{
    public final UIFilmPanel filmPanel;
    public final UIClips clips;

    private Clip clip;

    public UIClipsPanel(UIFilmPanel filmPanel)
    {
        this.filmPanel = filmPanel;
        this.clips = new UIClips(filmPanel::getCursor, this::pickClip);
        this.clips.relative(this).w(1F).h(1F);

        this.add(this.clips);
    }

    /** The film whose camera clips are shown, or null. */
    public Film getFilm()
    {
        return this.filmPanel.getData();
    }

    /** Shows the camera clips of the film (none for null); nothing is being edited then. */
    public void setFilm(Film film)
    {
        this.clip = null;
        this.clips.setClips(film == null ? null : film.camera);
    }

    /** The clip being edited, or null. */
    public Clip getClip()
    {
        return this.clip;
    }

    /** Edits that clip (none for null); a clip that is not selected on the timeline becomes the only selected one. */
    public void pickClip(Clip clip)
    {
        this.clip = clip;

        if (clip == null ? !this.clips.getSelection().isEmpty() : !this.clips.getSelection().contains(clip))
        {
            this.clips.pickClip(clip);
        }
    }
}

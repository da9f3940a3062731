package braridor.bbs_mod.ui.film;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.ui.film.clips.UIClip;
import braridor.bbs_mod.ui.film.markers.UIMarkerLane;
import braridor.bbs_mod.ui.film.mehrfach.MehrfachSchreiber;
import braridor.bbs_mod.ui.film.utils.undo.FilmUndoHandler;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.IUIElement;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.Clips;

/**
 * The camera editor of the film panel: the timeline of the open film's camera clips (or, as the
 * action editor, of the picked replay's action clips) with the marker lane on its ruler, and on
 * the right the editor panel of the clip being edited (the one picked last). The panel's fields
 * edit all selected clips at once.
 *
 * Every change of the film's values is recorded by the film panel's undo; each press of a mouse
 * button starts a new undo step, as does editing another field.
 */
public class UIClipsPanel extends UIElement implements IUIClipsDelegate
{
    /** Width of the clip editor panel. */
    public static final int EDITOR_WIDTH = 200;

    public final UIFilmPanel filmPanel;
    public final UIClips clips;
    public final UIMarkerLane markers;

    /** The editor panel of the clip being edited, or null. */
    public UIClip<?> panel;

    /** Where the editor panel sits instead of beside the timeline, or null. */
    private UIElement target;
    private boolean propertiesVisible = true;
    private Film film;
    private Clip clip;
    /** Places in the clip list of the selected clips and of the edited one among them, as of the last frame. */
    private List<Integer> lastSelection = new ArrayList<>();
    private int lastEdited = -1;
    /** The value the last field edit changed; another one starts a new undo step. */
    private BaseValue lastProperty;
    /** The clip list of a film this timeline shows (null when there is none). */
    private final Function<Film, Clips> lane;

    public UIClipsPanel(UIFilmPanel filmPanel)
    {
        this(filmPanel, (film) -> film.camera);
    }

    public UIClipsPanel(UIFilmPanel filmPanel, Function<Film, Clips> lane)
    {
        this.filmPanel = filmPanel;
        this.lane = lane;
        this.clips = new UIClips(this, this::pickClip);
        this.markers = new UIMarkerLane(this.clips, this);

        this.clips.relative(this).w(1F).h(1F);
        this.markers.relative(this.clips).w(1F).h(1F);

        this.add(this.clips, this.markers);
    }

    /** The film whose clips are shown, or null. */
    @Override
    public Film getFilm()
    {
        return this.filmPanel.getData();
    }

    /** The clip list of the film that this timeline shows, or null. */
    private Clips lane(Film film)
    {
        return film == null ? null : this.lane.apply(film);
    }

    /**
     * Shows the clips of the film (none for null). For another film nothing is selected
     * then; for the same film (its clips read back, e.g. by an undo) the clips at the same places
     * in the list stay selected and edited.
     */
    public void setFilm(Film film)
    {
        List<Integer> selected = new ArrayList<>();
        int edited = -1;
        Clips lane = this.lane(film);

        if (lane != null && film == this.film && this.clips.getClips() == lane)
        {
            List<Clip> list = lane.get();

            for (Clip clip : this.clips.getSelection())
            {
                selected.add(list.indexOf(clip));
            }

            edited = this.clip == null ? -1 : selected.indexOf(list.indexOf(this.clip));

            /* The clips were read back as new objects: the places remembered last frame count */
            if (selected.contains(-1))
            {
                selected = new ArrayList<>(this.lastSelection);
                edited = this.lastEdited;
            }
        }

        this.film = film;
        this.clip = null;
        this.lastProperty = null;
        this.clips.setClips(lane);
        this.setPanel(null);

        if (lane == null || selected.isEmpty())
        {
            return;
        }

        List<Clip> list = lane.get();
        Clip pick = null;

        for (int i = 0; i < selected.size(); i++)
        {
            int index = selected.get(i);

            if (index >= 0 && index < list.size())
            {
                this.clips.getSelection().add(list.get(index));

                if (i == edited)
                {
                    pick = list.get(index);
                }
            }
        }

        if (pick != null)
        {
            this.pickClip(pick);
        }
    }

    /** The clip being edited, or null. */
    @Override
    public Clip getClip()
    {
        return this.clip;
    }

    /** Edits that clip (none for null); a clip that is not selected on the timeline becomes the only selected one. */
    public void pickClip(Clip clip)
    {
        if (clip == null ? !this.clips.getSelection().isEmpty() : !this.clips.getSelection().contains(clip))
        {
            this.clips.pickClip(clip);
        }

        if (clip != this.clip || (clip != null && this.panel == null))
        {
            this.clip = clip;
            this.lastProperty = null;
            this.setPanel(clip == null ? null : UIClip.createPanel(clip, this));
        }
        else if (this.panel != null)
        {
            this.panel.fillData();
        }

        this.rememberSelection();
    }

    private void setPanel(UIClip<?> panel)
    {
        if (this.panel != null)
        {
            this.panel.removeFromParent();
        }

        this.panel = panel;
        this.placePanel();
    }

    /** Puts the editor panel on the right side, or into the target host filling it. */
    private void placePanel()
    {
        boolean right = this.panel != null && this.target == null;

        this.clips.resetFlex().relative(this).w(1F, right ? -EDITOR_WIDTH : 0).h(1F);

        if (this.panel != null)
        {
            UIElement host = this.target == null ? this : this.target;

            this.panel.removeFromParent();
            this.panel.resetFlex().relative(host);

            if (this.target == null)
            {
                this.panel.x(1F, -EDITOR_WIDTH).w(EDITOR_WIDTH).h(1F);
            }
            else
            {
                this.panel.w(1F).h(1F);
            }

            this.panel.setVisible(this.propertiesVisible);
            host.add(this.panel);

            if (host != this && host.getParent() != null)
            {
                host.resize();
            }
        }

        if (this.getParent() != null)
        {
            this.resize();
        }
    }

    /** Whether the flight can be written into the clip being edited: a tracker (it holds a place, angles and a field of view). */
    public boolean acceptsFlightEdit()
    {
        return this.clip instanceof TrackerClip;
    }

    /** Writes the position into the tracker being edited: its offset, angle (pitch, yaw, roll) and field of view. */
    public void editClip(Position position)
    {
        if (!(this.clip instanceof TrackerClip tracker))
        {
            return;
        }

        tracker.offset.set(new Point(position.point.x, position.point.y, position.point.z));
        tracker.angle.set(new Point(position.angle.pitch, position.angle.yaw, position.angle.roll));
        tracker.fov.set(position.angle.fov);
        this.fillData();
    }

    /** Shows the clip editor panel inside that element (filling it) instead of beside the timeline; null or this panel puts it back. */
    public void target(UIElement host)
    {
        UIElement target = host == this ? null : host;

        if (target != this.target)
        {
            this.target = target;
            this.placePanel();
        }
    }

    /** Shows or hides the clip editor panel. */
    public void setPropertiesVisible(boolean visible)
    {
        this.propertiesVisible = visible;

        if (this.panel != null)
        {
            this.panel.setVisible(visible);
        }
    }

    /* Delegate */

    @Override
    public int getCursor()
    {
        return this.filmPanel.getCursor();
    }

    @Override
    public boolean canUseKeybinds()
    {
        return this.getFilm() != null && this.isVisible();
    }

    @Override
    public void markLastUndoNoMerging()
    {
        FilmUndoHandler handler = this.filmPanel.getUndoHandler();

        if (handler != null)
        {
            handler.markLastUndoNoMerging();
        }
    }

    @Override
    public void fillData()
    {
        if (this.panel != null)
        {
            this.panel.fillData();
        }
    }

    /**
     * Changes the property of the edited clip through the consumer and the same property of every
     * other selected clip: by the same difference (a dragged number, with the delta setting on) or
     * to the same value (see {@link MehrfachSchreiber}).
     */
    @Override
    public <T extends BaseValue> void editMultiple(T property, Consumer<T> consumer)
    {
        if (property != this.lastProperty)
        {
            this.markLastUndoNoMerging();
            this.lastProperty = property;
        }

        MehrfachSchreiber.schreibe(this.clip, this.getMehrfachZiele(), property, consumer);
    }

    @Override
    public List<Clip> getMehrfachZiele()
    {
        List<Clip> targets = new ArrayList<>(this.clips.getSelection());

        if (this.clip != null && !targets.contains(this.clip))
        {
            targets.add(this.clip);
        }

        return targets;
    }

    private void rememberSelection()
    {
        this.lastSelection.clear();
        this.lastEdited = -1;

        Clips lane = this.lane(this.film);

        if (lane == null)
        {
            return;
        }

        List<Clip> list = lane.get();

        for (Clip clip : this.clips.getSelection())
        {
            if (clip == this.clip)
            {
                this.lastEdited = this.lastSelection.size();
            }

            this.lastSelection.add(list.indexOf(clip));
        }
    }

    /* Input and drawing */

    @Override
    public IUIElement mouseClicked(UIContext context)
    {
        if (this.isEnabled() && this.area.isInside(context))
        {
            this.markLastUndoNoMerging();
            this.lastProperty = null;
        }

        return super.mouseClicked(context);
    }

    @Override
    public void render(UIContext context)
    {
        Film film = this.getFilm();

        if (film != this.film || this.clips.getClips() != this.lane(film))
        {
            this.setFilm(film);
        }

        if (this.clip != null && (this.clips.getClips() == null || !this.clips.getClips().get().contains(this.clip)))
        {
            this.pickClip(null);
        }

        this.rememberSelection();

        super.render(context);
    }
}

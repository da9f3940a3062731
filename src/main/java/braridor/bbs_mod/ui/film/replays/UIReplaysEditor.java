package braridor.bbs_mod.ui.film.replays;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.camera.clips.ClipFactoryData;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.ui.film.UIClipsPanel;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.overlays.UIReplaysOverlayPanel;
import braridor.bbs_mod.ui.film.utils.keyframes.UIFilmKeyframes;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.ui.utils.icons.Icons;
import braridor.bbs_mod.utils.Pair;
import braridor.bbs_mod.utils.clips.Clip;
import braridor.bbs_mod.utils.clips.Clips;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * The replays editor of the film panel: the list of the film's replays over the properties of
 * the replay picked in it. The keyframe editor of the picked replay is {@link #keyframeEditor}
 * (null while there is none). The channel filter ("all", "player", "model", "pose", "physics",
 * "actions") says which channels the keyframe editor shows.
 */
public class UIReplaysEditor extends UIElement
{
    /** Share of the height the replay list takes while the properties are shown. */
    private static final float LIST_SHARE = 0.55F;

    public final UIFilmPanel filmPanel;
    public final UIReplaysOverlayPanel replaysList;
    public final UIReplayProperties replayProperties;
    public UIKeyframeEditor keyframeEditor;
    /** A form (and bone) a Ctrl-grab in the viewport is about to pick, or null. */
    public Pair<Form, String> pendingPick;

    private Film film;
    private Replay replay;
    private String filter = "all";
    private boolean propertiesVisible = true;

    public UIReplaysEditor(UIFilmPanel filmPanel)
    {
        this.filmPanel = filmPanel;
        this.replaysList = new UIReplaysOverlayPanel(filmPanel, this::pickReplays);
        this.replayProperties = new UIReplayProperties(this);

        this.add(this.replaysList, this.replayProperties);
        this.layoutParts();
    }

    /** Shows the replays of the film (none for null); no replay is picked then. */
    public void setFilm(Film film)
    {
        this.film = film;
        this.replay = null;
        this.pendingPick = null;
        this.replaysList.replays.setFilm(film);
        this.replaysList.setReplay(null);
        this.updateChannelsList();
    }

    /** The picked replay, or null. */
    public Replay getReplay()
    {
        return this.replay;
    }

    /** The picked replay's index in the film (-1: none), for an undo step to bring back. */
    @Override
    public void collectUndoData(MapType data)
    {
        data.putInt("replay", this.film == null ? -1 : this.film.replays.getList().indexOf(this.replay));
    }

    /** Picks the replay (none for null, or a replay of another film) and selects it in the list. */
    public void setReplay(Replay replay)
    {
        if (replay != null && (this.film == null || !this.film.replays.getList().contains(replay)))
        {
            replay = null;
        }

        this.replay = replay;
        this.replaysList.setReplay(replay);

        if (replay == null)
        {
            this.replaysList.replays.deselect();
        }
        else if (!this.replaysList.replays.getCurrent().contains(replay))
        {
            this.replaysList.replays.scrollToReplay(replay);
        }
    }

    private void pickReplays(List<Replay> replays)
    {
        this.setReplay(replays.isEmpty() ? null : replays.get(0));
        this.updateChannelsList();
    }

    /**
     * Picks the replay whose form is the given one (the picked replay stays when it is that
     * replay or none is). The bone is the keyframe editor's to pick.
     */
    public void pickForm(Form form, String bone)
    {
        if (form == null || this.film == null)
        {
            return;
        }

        if (this.replay != null && this.replay.form.get() == form)
        {
            return;
        }

        for (Replay replay : this.film.replays.getList())
        {
            if (replay.form.get() == form)
            {
                this.setReplay(replay);
                this.updateChannelsList();

                return;
            }
        }
    }

    /** Offers the bone and the bones joined to it (its parent and its children) in a menu; the chosen one goes to the callback. */
    public static void offerAdjacent(UIContext context, Form form, String bone, Consumer<String> callback)
    {
        Map<String, String> parents = parents(form);
        List<String> bones = new ArrayList<>();

        bones.add(bone);

        if (!parents.getOrDefault(bone, "").isEmpty())
        {
            bones.add(parents.get(bone));
        }

        parents.forEach((child, parent) ->
        {
            if (parent.equals(bone))
            {
                bones.add(child);
            }
        });

        offer(context, bones, callback);
    }

    /** Offers the bone and its parents up to the root in a menu; the chosen one goes to the callback. */
    public static void offerHierarchy(UIContext context, Form form, String bone, Consumer<String> callback)
    {
        Map<String, String> parents = parents(form);
        List<String> bones = new ArrayList<>();

        for (String b = bone; b != null && !b.isEmpty() && !bones.contains(b); b = parents.get(b))
        {
            bones.add(b);
        }

        offer(context, bones.isEmpty() ? List.of(bone) : bones, callback);
    }

    private static void offer(UIContext context, List<String> bones, Consumer<String> callback)
    {
        context.replaceContextMenu((menu) ->
        {
            for (String bone : bones)
            {
                menu.action(Icons.LIMB, IKey.raw(bone), () -> callback.accept(bone));
            }
        });
    }

    /** Each bone (or cubic group) of the form's model with its parent's name ("" at the root). */
    private static Map<String, String> parents(Form form)
    {
        Map<String, String> parents = new HashMap<>();
        ModelInstance model = form instanceof ModelForm modelForm ? ModelFormRenderer.getModel(modelForm) : null;

        if (model == null)
        {
            return parents;
        }

        for (BOBJBone bone : model.model.getAllBOBJBones())
        {
            parents.put(bone.name, bone.parent == null ? "" : bone.parent);
        }

        for (ModelGroup group : model.model.getAllGroups())
        {
            parents.putIfAbsent(group.id, "");

            for (ModelGroup child : group.children)
            {
                parents.put(child.id, group.id);
            }
        }

        return parents;
    }

    /** Moves the picked replay to the point: x, y and z keyframes at the playhead. */
    public void moveReplay(double x, double y, double z)
    {
        Replay replay = this.replay;

        if (replay == null)
        {
            return;
        }

        int tick = this.filmPanel.getCursor();

        BaseValue.edit(replay.keyframes, (keyframes) ->
        {
            keyframes.x.insert(tick, x);
            keyframes.y.insert(tick, y);
            keyframes.z.insert(tick, z);
        });

        this.submitUndo(this.filmPanel);
    }

    /** Makes the edit just done its own step of the film's undo. */
    private void submitUndo(UIFilmPanel panel)
    {
        if (panel != null && panel.getUndoHandler() != null)
        {
            panel.getUndoHandler().submitUndo();
            panel.getUndoHandler().getUndoManager().markLastUndoNoMerging();
        }
    }

    /**
     * Shows the picked replay's state again after its channels or the replay list changed: the
     * list, the picked replay's switches and, in the keyframe editor, its channels by the channel
     * filter (no keyframe editor without a replay).
     */
    public void updateChannelsList()
    {
        if (this.replay != null && (this.film == null || !this.film.replays.getList().contains(this.replay)))
        {
            this.replay = null;
        }

        this.replaysList.replays.refreshReplayList();
        this.replaysList.setReplay(this.replay);
        UIFilmKeyframes.zeigen(this);
    }

    /**
     * Draws the clips as bars along the ruler of the keyframe view, offset ticks earlier: in the
     * colour of their type (faded when disabled), the clip edited in the clips panel outlined.
     */
    public static void renderRuler(UIContext context, UIKeyframes keyframes, UIClipsPanel clipsPanel, Clips clips, int offset)
    {
        if (clips == null)
        {
            return;
        }

        Area area = keyframes.area;
        int y2 = keyframes.graphArea.y;
        int y1 = Math.max(area.y, y2 - 4);
        Clip current = clipsPanel == null ? null : clipsPanel.getClip();

        for (Clip clip : clips.get())
        {
            int x1 = Math.max(keyframes.graphArea.x, keyframes.toGraphX(clip.tick.get() - offset));
            int x2 = Math.min(keyframes.graphArea.ex(), keyframes.toGraphX(clip.tick.get() + clip.duration.get() - offset));

            if (x2 <= x1)
            {
                continue;
            }

            Link type = clips.getType(clip);
            ClipFactoryData data = type == null || clips.getFactory() == null ? null : clips.getFactory().getData(type);
            int color = 0xff000000 | (data == null ? 0x607d8b : data.color);

            if (!clip.enabled.get())
            {
                color = Colors.setA(color, 0.35F);
            }

            context.batcher.box(x1, y1, x2, y2, color);

            if (clip == current)
            {
                context.batcher.outline(x1, y1, x2, y2, 0xffffa500);
            }
        }
    }

    /* Channel filter */

    /** The id of the channel filter in use ("all" shows every channel). */
    public String aktiverFilter()
    {
        return this.filter;
    }

    /** Uses the channel filter with that id (null for "all") and shows the channels again. */
    public void filterWaehlen(String id)
    {
        this.filter = id == null || id.isEmpty() ? "all" : id;
        this.updateChannelsList();
    }

    /* Layout */

    /** Shows or hides the properties part; the replay list takes its place while it is hidden. */
    public void setPropertiesVisible(boolean visible)
    {
        if (this.propertiesVisible == visible)
        {
            return;
        }

        this.propertiesVisible = visible;
        this.layoutParts();

        if (this.getParent() != null)
        {
            this.resize();
        }
    }

    private void layoutParts()
    {
        float share = this.propertiesVisible ? LIST_SHARE : 1F;

        this.replayProperties.setVisible(this.propertiesVisible);
        this.replaysList.resetFlex().relative(this).w(1F).h(share);
        this.replayProperties.resetFlex().relative(this).y(LIST_SHARE).w(1F).h(1F - LIST_SHARE);
    }
}

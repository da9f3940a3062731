package braridor.bbs_mod.ui.film.utils.keyframes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.film.replays.ReplayKeyframes;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.ui.film.UIClipsPanel;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.KameraSpurTasten;
import braridor.bbs_mod.ui.film.replays.KameraSpuren;
import braridor.bbs_mod.ui.film.replays.SpurGruppen;
import braridor.bbs_mod.ui.film.replays.UIReplaysEditor;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeSheet;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframes;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * The keyframe view of the film panel: keys at the playhead on a label click, draws the playhead,
 * and makes each edit one step of the film's undo.
 */
public class UIFilmKeyframes extends UIKeyframes
{
    /** The camera editor: the film and the playhead. */
    public final UIClipsPanel editor;

    public UIFilmKeyframes(UIClipsPanel editor, Consumer<Keyframe> callback)
    {
        super(callback);

        this.editor = editor;
    }

    /**
     * How far the edited channels' ticks lie behind the film's: 0 for a replay's channels, which
     * run on the film's time.
     */
    public int getClipOffset()
    {
        return 0;
    }

    @Override
    public int getCursorTick()
    {
        return this.editor.getCursor() - this.getClipOffset();
    }

    /** Each edit of the keyframes is its own undo step of the film. */
    @Override
    public void changed()
    {
        UIFilmPanel panel = this.editor.filmPanel;

        if (panel.getUndoHandler() != null)
        {
            panel.getUndoHandler().submitUndo();
            panel.getUndoHandler().getUndoManager().markLastUndoNoMerging();
        }
    }

    @Override
    public void render(UIContext context)
    {
        super.render(context);

        int x = this.toGraphX(this.getCursorTick());

        if (x >= this.graphArea.x && x <= this.graphArea.ex())
        {
            context.batcher.box(x, this.area.y, x + 1, this.area.ey(), 0xFF57F52A);
        }
    }

    /* The replays editor's keyframe editor */

    /**
     * Shows the channels of the replays editor's picked replay in its {@link UIReplaysEditor#keyframeEditor}
     * (by its channel filter, in the track groups of {@link SpurGruppen}): the replay's own
     * channels, then the form's property channels. The
     * editor is made when there is none and then takes the camera editor's place in the film
     * panel (shown while that place is); without a picked replay it goes away and the field is
     * null.
     */
    public static void zeigen(UIReplaysEditor replays)
    {
        Replay replay = replays.getReplay();
        UIKeyframeEditor keyframeEditor = replays.keyframeEditor;

        if (replay == null)
        {
            if (keyframeEditor != null)
            {
                keyframeEditor.removeFromParent();
                replays.keyframeEditor = null;
            }

            return;
        }

        UIClipsPanel camera = replays.filmPanel.cameraEditor;

        if (keyframeEditor == null)
        {
            /* It stands in the camera editor's place, so it shows only while that place does (and gives it to the action timeline) */
            keyframeEditor = new UIKeyframeEditor((callback) -> new UIFilmKeyframes(camera, callback))
            {
                @Override
                public boolean isVisible()
                {
                    return super.isVisible() && camera.isVisible() && !replays.filmPanel.zeigtAktionen();
                }

                @Override
                public boolean isEnabled()
                {
                    return super.isEnabled() && camera.isVisible() && !replays.filmPanel.zeigtAktionen();
                }
            };
            /* The camera clips ride along as bars in the camera rows; their keys pass through */
            keyframeEditor.view.getDopeSheet().spurZeiger = new KameraSpuren(keyframeEditor.view, camera).dock(keyframeEditor, keyframeEditor);
            KameraSpurTasten.anhaengen(keyframeEditor, replays.filmPanel);
            replays.keyframeEditor = keyframeEditor;
        }

        if (keyframeEditor.getParent() == null)
        {
            keyframeEditor.relative(camera).w(1F).h(1F);
            replays.filmPanel.add(keyframeEditor);
        }

        keyframeEditor.view.removeAllSheets();

        List<UIKeyframeSheet> sheets = new ArrayList<>();

        String filter = replays.aktiverFilter();
        boolean all = filter == null || filter.equals("all");

        if (all || filter.equals("player"))
        {
            ReplayKeyframes keyframes = replay.keyframes;

            add(sheets, keyframes.x, "X", 0xE25A4E, null);
            add(sheets, keyframes.y, "Y", 0x75B84E, null);
            add(sheets, keyframes.z, "Z", 0x4A8CD8, null);
            add(sheets, keyframes.yaw, "Yaw", 0xD8A84A, null);
            add(sheets, keyframes.pitch, "Pitch", 0xB84AD8, null);
            add(sheets, keyframes.headYaw, "Head Yaw", 0x4AD8C4, null);
            add(sheets, keyframes.bodyYaw, "Body Yaw", 0xD84A8C, null);
        }

        Form form = replay.form.get();

        for (Map.Entry<String, KeyframeChannel<?>> entry : replay.properties.properties.entrySet())
        {
            String id = entry.getKey();
            boolean pose = id.contains("pose");
            boolean physics = id.contains("physics");

            if (all || (filter.equals("pose") && pose) || (filter.equals("physics") && physics) || (filter.equals("model") && !pose && !physics))
            {
                BaseValue property = form == null ? null : form.findRecursively(new DataPath(id));

                add(sheets, entry.getValue(), id, 0x9C9C9C, property);
            }
        }

        SpurGruppen.einfuegen(keyframeEditor.view, sheets);

        if (replays.filmPanel.getParent() != null)
        {
            keyframeEditor.resize();
        }
    }

    private static void add(List<UIKeyframeSheet> sheets, KeyframeChannel<?> channel, String title, int color, BaseValue property)
    {
        sheets.add(new UIKeyframeSheet(channel.getId(), IKey.constant(title), color, channel, property));
    }
}

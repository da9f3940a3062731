package braridor.bbs_mod.ui.film.replays;

import java.util.List;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.settings.values.base.BaseValue;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.input.UIPropTransform;
import braridor.bbs_mod.ui.framework.elements.input.keyframes.UIKeyframeEditor;
import braridor.bbs_mod.utils.DataPath;
import braridor.bbs_mod.utils.keyframes.Keyframe;
import braridor.bbs_mod.utils.keyframes.KeyframeChannel;

/**
 * Picking a property of the picked replay's form into the keyframe editor.
 */
public final class UIReplaysEditorUtils
{
    private UIReplaysEditorUtils()
    {}

    /**
     * Picks the keyframe of the property ({@code path} names the form inside the replay's form,
     * "" the replay's form itself) at the playhead; with {@code insert} one is made there first
     * when there is none, from the value at the playhead (the form's own value on an empty channel).
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void pickProperty(UIKeyframeEditor editor, UIFilmPanel panel, String path, String property, boolean insert)
    {
        Replay replay = panel.replayEditor.getReplay();
        Form form = replay == null ? null : replay.form.get();

        if (editor == null || form == null)
        {
            return;
        }

        String key = path.isEmpty() ? property : path + "/" + property;
        boolean known = replay.properties.properties.containsKey(key);
        KeyframeChannel channel = replay.properties.getOrCreate(form, key);

        if (channel == null)
        {
            return;
        }

        int tick = panel.getCursor();
        Keyframe keyframe = at(channel, tick);

        if (keyframe == null && insert)
        {
            BaseValue value = form.findRecursively(new DataPath(key));
            Object current = channel.interpolate(tick, value instanceof BaseValueBasic basic ? basic.get() : channel.getFactory().createEmpty());

            keyframe = (Keyframe) channel.getKeyframes().get(channel.insert(tick, channel.getFactory().copy(current)));
            known = false;
        }

        if (!known)
        {
            panel.replayEditor.updateChannelsList();
        }

        if (keyframe != null && panel.replayEditor.keyframeEditor != null)
        {
            panel.replayEditor.keyframeEditor.view.pickKeyframe(keyframe);
        }
    }

    private static Keyframe<?> at(KeyframeChannel<?> channel, int tick)
    {
        for (Keyframe<?> keyframe : channel.getKeyframes())
        {
            if (keyframe.getTick() == tick)
            {
                return keyframe;
            }
        }

        return null;
    }

    /** The transform fields of the keyframe picked in the editor, or null. */
    public static UIPropTransform getEditableTransform(UIKeyframeEditor editor)
    {
        if (editor == null || editor.editor == null)
        {
            return null;
        }

        List<UIPropTransform> transforms = editor.editor.getChildren(UIPropTransform.class);

        return transforms.isEmpty() ? null : transforms.get(0);
    }
}

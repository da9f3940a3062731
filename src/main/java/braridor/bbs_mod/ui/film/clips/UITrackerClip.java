/*
 * Builds the editor panel of a tracker clip. registerUI binds one trackpad each to the clip's fov
 * and selector values, and three per axis to its offset and angle points. registerPanels lays
 * these fields out in one section, and fillData copies the points' current x, y and z back into
 * the axis fields. registerPanels and fillData both read the fields registerUI fills, so they
 * depend on it having run first.
 */
package braridor.bbs_mod.ui.film.clips;

import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.camera.data.Point;
import braridor.bbs_mod.camera.data.ValuePoint;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.UIKeys;
import braridor.bbs_mod.ui.film.IUIClipsDelegate;
import braridor.bbs_mod.ui.framework.elements.input.UITrackpad;
import braridor.bbs_mod.ui.utils.UI;

/**
 * The tracker clip's panel: its field of view, the tracked replay, and the offset and angles
 * (x, y, z each) from that replay.
 */
public class UITrackerClip extends UIClip<TrackerClip>
{
    public UITrackpad fov;
    public UITrackpad selector;
    /**
     * Three fields each, indexed by axis: 0 is x, 1 is y, 2 is z.
     */
    public UITrackpad[] offset;
    public UITrackpad[] angle;

    public UITrackerClip(TrackerClip clip, IUIClipsDelegate editor)
    {
        super(clip, editor);
    }

    @Override
    protected void registerUI()
    {
        super.registerUI();

        this.fov = this.bind(new UITrackpad(), this.clip.fov);
        this.selector = this.bind(new UITrackpad(), this.clip.selector);
        this.offset = this.point(this.clip.offset);
        this.angle = this.point(this.clip.angle);
    }

    /** One field per axis; a change sets that axis of the point on every selected clip. */
    private UITrackpad[] point(ValuePoint value)
    {
        UITrackpad[] fields = new UITrackpad[3];

        for (int i = 0; i < fields.length; i++)
        {
            // A copy of i that the lambda can capture, since the loop variable keeps changing.
            int axis = i;

            fields[i] = new UITrackpad((v) -> this.editor.editMultiple(value, (p) ->
            {
                Point point = p.get();

                // Only the field's own axis is replaced and the others are kept: axis 1 with v = 5
                // turns (1, 2, 3) into (1, 5, 3).
                p.set(new Point(axis == 0 ? v : point.x, axis == 1 ? v : point.y, axis == 2 ? v : point.z));
            }));
        }

        return fields;
    }

    @Override
    protected void registerPanels()
    {
        super.registerPanels();
        this.panels.add(section(UIKeys.C_CLIP.get("bbs:tracker"),
            UI.labelRow(IKey.raw("FOV"), this.fov),
            UI.labelRow(IKey.raw("Replay"), this.selector),
            UI.label(IKey.raw("Offset")),
            UI.row(this.offset),
            UI.label(IKey.raw("Angle")),
            UI.row(this.angle)
        ));
    }

    @Override
    public void fillData()
    {
        super.fillData();

        for (int i = 0; i < 3; i++)
        {
            this.offset[i].setValue(component(this.clip.offset.get(), i));
            this.angle[i].setValue(component(this.clip.angle.get(), i));
        }
    }

    /**
     * Axis 0 gives x, 1 gives y, and any other value gives z.
     */
    private static double component(Point point, int axis)
    {
        return axis == 0 ? point.x : axis == 1 ? point.y : point.z;
    }
}

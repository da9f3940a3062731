package com.norraria.bbstools.tracker;

import java.util.List;

import braridor.bbs_mod.camera.clips.CameraClipContext;
import braridor.bbs_mod.camera.clips.modifiers.TrackerClip;
import braridor.bbs_mod.camera.data.Position;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.ClipContext;

/**
 * The companion's tracker: the editor's tracker clip (field of view, the followed replay, offset
 * and angle) plus the hand and HUD of the followed entity, looking at it, following it relative to
 * the camera underneath, a bone group to follow, and which channels apply (bits x, y, z, yaw,
 * pitch, roll, fov).
 */
public class BBSToolsTrackerClip extends TrackerClip
{
    public final ValueBoolean showHand = new ValueBoolean("show_hand", false);
    public final ValueBoolean showHud = new ValueBoolean("show_hud", false);
    public final ValueBoolean lookAt = new ValueBoolean("look_at", false);
    public final ValueBoolean relative = new ValueBoolean("relative", false);
    public final ValueString group = new ValueString("group", "");
    public final ValueInt active = new ValueInt("active", 0b1111111);

    /** The camera underneath this clip at its start, which relative following measures from. */
    public final Position position = new Position();

    public BBSToolsTrackerClip()
    {
        this.add(this.showHand);
        this.add(this.showHud);
        this.add(this.lookAt);
        this.add(this.relative);
        this.add(this.group);
        this.add(this.active);
    }

    /** The followed replay's entity (an empty list when the context has none at the selector). */
    public List<IEntity> getEntities(ClipContext context)
    {
        if (context instanceof CameraClipContext camera && camera.entities != null)
        {
            IEntity entity = camera.entities.get(this.selector.get());

            if (entity != null)
            {
                return List.of(entity);
            }
        }

        return List.of();
    }
}

package braridor.bbs_mod.forms.forms;

import braridor.bbs_mod.settings.values.core.ValuePose;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * A form that looks like one of the game's mobs (or the player), named by its entity type id.
 */
public class MobForm extends Form
{
    public final ValueString mobID = new ValueString("mob_id", "");
    /** The pose put on the parts of the mob's model (by part name). */
    public final ValuePose pose = new ValuePose("pose", new Pose());
    /** Laid over the pose: added, or blended in by each bone's fix. */
    public final ValuePose poseOverlay = new ValuePose("pose_overlay", new Pose());

    public MobForm()
    {
        super();

        this.add(this.mobID);
        this.add(this.pose);
        this.add(this.poseOverlay);
    }

    public boolean isPlayer()
    {
        return "minecraft:player".equals(this.mobID.get());
    }
}

package com.norraria.bbstools.clips;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.core.ValueString;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;

/**
 * Client-side action clip for a block region (min and max corners) whose snapshot is kept in a
 * file: captured when the clip starts, restored when the film rewinds.
 */
public class WorldSnapshotClip extends ActionClip
{
    public final ValueInt minX = new ValueInt("min_x", 0, -30000000, 30000000);
    public final ValueInt minY = new ValueInt("min_y", 0, -64, 320);
    public final ValueInt minZ = new ValueInt("min_z", 0, -30000000, 30000000);
    public final ValueInt maxX = new ValueInt("max_x", 0, -30000000, 30000000);
    public final ValueInt maxY = new ValueInt("max_y", 0, -64, 320);
    public final ValueInt maxZ = new ValueInt("max_z", 0, -30000000, 30000000);
    public final ValueString snapshotFile = new ValueString("snapshot_file", "");
    public final ValueBoolean capture = new ValueBoolean("capture", true);
    public final ValueBoolean restoreBlockEntities = new ValueBoolean("restore_block_entities", true);
    public final ValueBoolean diffOnly = new ValueBoolean("diff_only", false);

    public WorldSnapshotClip()
    {
        this.add(this.minX);
        this.add(this.minY);
        this.add(this.minZ);
        this.add(this.maxX);
        this.add(this.maxY);
        this.add(this.maxZ);
        this.add(this.snapshotFile);
        this.add(this.capture);
        this.add(this.restoreBlockEntities);
        this.add(this.diffOnly);
    }

    @Override
    public boolean isClient()
    {
        return true;
    }

    @Override
    protected Clip create()
    {
        return new WorldSnapshotClip();
    }
}

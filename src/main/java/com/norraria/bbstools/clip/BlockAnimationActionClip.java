/*
 * An action clip that holds an integer block box, given as min and max corners, plus a float
 * offset and an animation duration. The instance initializer registers every field as a child
 * value of the clip. isClient returns true, and create returns the same subtype, so copies keep
 * every field.
 */
package com.norraria.bbstools.clip;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;

public class BlockAnimationActionClip extends ActionClip
{
    public final ValueInt minX = new ValueInt("min_x", 0, -30000000, 30000000);
    /**
     * Y is limited to -64..320, while X and Z allow ±30,000,000. Nothing here forces min to be at
     * or below max.
     */
    public final ValueInt minY = new ValueInt("min_y", 0, -64, 320);
    public final ValueInt minZ = new ValueInt("min_z", 0, -30000000, 30000000);
    public final ValueInt maxX = new ValueInt("max_x", 0, -30000000, 30000000);
    public final ValueInt maxY = new ValueInt("max_y", 0, -64, 320);
    public final ValueInt maxZ = new ValueInt("max_z", 0, -30000000, 30000000);
    public final ValueFloat offsetX = new ValueFloat("offset_x", 0F, -100F, 100F);
    /**
     * Y is the only offset with a non-zero default, 10.
     */
    public final ValueFloat offsetY = new ValueFloat("offset_y", 10F, -100F, 100F);
    public final ValueFloat offsetZ = new ValueFloat("offset_z", 0F, -100F, 100F);
    public final ValueFloat animDuration = new ValueFloat("anim_duration", 1.5F, 0.1F, 30F);

    {
        this.add(this.minX);
        this.add(this.minY);
        this.add(this.minZ);
        this.add(this.maxX);
        this.add(this.maxY);
        this.add(this.maxZ);
        this.add(this.offsetX);
        this.add(this.offsetY);
        this.add(this.offsetZ);
        this.add(this.animDuration);
    }

    @Override
    public boolean isClient()
    {
        return true;
    }

    @Override
    protected Clip create()
    {
        // A fresh instance of this subclass is returned, so a copied clip is still a
        // BlockAnimationActionClip with all ten values registered.
        return new BlockAnimationActionClip();
    }
}

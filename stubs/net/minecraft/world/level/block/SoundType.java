// Stand-in for the game's block sound type (host; not rebuilt).
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Only break and step sounds; the game's has volume, pitch.
 */
public class SoundType
{
    public static final SoundType STONE = new SoundType(SoundEvents.STONE_BREAK, SoundEvents.STONE_STEP);

    private final SoundEvent breakSound;
    private final SoundEvent stepSound;

    public SoundType(SoundEvent breakSound, SoundEvent stepSound)
    {
        this.breakSound = breakSound;
        this.stepSound = stepSound;
    }

    public SoundEvent getStepSound()
    {
        return this.stepSound;
    }

    public SoundEvent getBreakSound()
    {
        return this.breakSound;
    }
}

// Stand-in for the game's block sound type (host; not rebuilt).
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType
{
    public static final SoundType STONE = new SoundType(SoundEvents.STONE_BREAK);

    private final SoundEvent breakSound;

    public SoundType(SoundEvent breakSound)
    {
        this.breakSound = breakSound;
    }

    public SoundEvent getBreakSound()
    {
        return this.breakSound;
    }
}

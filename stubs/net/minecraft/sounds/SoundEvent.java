// Stand-in for the game's sound event (host; not rebuilt).
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public class SoundEvent
{
    private final Identifier location;

    public SoundEvent(Identifier location)
    {
        this.location = location;
    }

    public Identifier location()
    {
        return this.location;
    }
}

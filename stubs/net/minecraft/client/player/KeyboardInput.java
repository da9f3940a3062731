// Stand-in for the game's movement input read from the keyboard (host; not rebuilt).
package net.minecraft.client.player;

public class KeyboardInput extends ClientInput
{
    /** Reads the movement keys once per tick; the host moves no player by keys, so it reads nothing. */
    public void tick()
    {}
}

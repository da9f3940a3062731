// Stand-in for the game's sound categories (host; not rebuilt).
package net.minecraft.sounds;

public enum SoundSource
{
    BLOCKS
}

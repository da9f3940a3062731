// Stand-in for the game's cloud setting (host; not rebuilt).
package net.minecraft.client;

public enum CloudStatus
{
    OFF,
    FAST,
    FANCY
}

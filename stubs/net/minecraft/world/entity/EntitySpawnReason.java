// Stand-in for the game's spawn reason (host; not rebuilt).
package net.minecraft.world.entity;

public enum EntitySpawnReason
{
    COMMAND,
    LOAD
}

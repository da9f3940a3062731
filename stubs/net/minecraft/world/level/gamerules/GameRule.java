// Stand-in for the game's game rule key (host; not rebuilt).
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue)
{}

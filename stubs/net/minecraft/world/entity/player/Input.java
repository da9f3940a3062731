// Stand-in for the game's held movement keys of a player (host; not rebuilt).
package net.minecraft.world.entity.player;

public record Input(boolean forward, boolean backward, boolean left, boolean right, boolean jump, boolean shift, boolean sprint)
{}

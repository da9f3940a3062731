// Stand-in for the game's entity pose (host; not rebuilt).
package net.minecraft.world.entity;

public enum Pose
{
    STANDING,
    CROUCHING
}

// Stand-in for the game's hand enum (host; not rebuilt).
package net.minecraft.world;

public enum InteractionHand
{
    MAIN_HAND,
    OFF_HAND
}

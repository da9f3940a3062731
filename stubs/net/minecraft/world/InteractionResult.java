// Stand-in for the game's result of using an item or block (host; not rebuilt).
package net.minecraft.world;

public enum InteractionResult
{
    SUCCESS,
    CONSUME,
    FAIL,
    PASS
}

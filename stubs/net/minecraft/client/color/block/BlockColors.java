// Stand-in for the game's block tint colours (host; not rebuilt).
package net.minecraft.client.color.block;

public class BlockColors
{
}

// Stand-in for the game's render state of a moving block (host; not rebuilt).
package net.minecraft.client.renderer.block;

public class MovingBlockRenderState
{}

// Stand-in for the game's render state of the frame being drawn (host; not rebuilt).
package net.minecraft.client.renderer.state;

public class GameRenderState
{}

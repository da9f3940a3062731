// Stand-in for the game's set of vertex buffers the frame's drawing goes through (host; not rebuilt).
package net.minecraft.client.renderer;

public class RenderBuffers
{}

// Stand-in for the game's chunk sections collected for one frame (host; not rebuilt).
package net.minecraft.client.renderer.chunk;

public class ChunkSectionsToRender
{}

// Stand-in for the game's groups of chunk section layers drawn together (host; not rebuilt).
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup
{
    OPAQUE,
    TRANSLUCENT,
    TRIPWIRE
}

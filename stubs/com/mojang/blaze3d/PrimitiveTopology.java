// Stand-in for the game's primitive topology of a draw (host; not rebuilt).
package com.mojang.blaze3d;

public enum PrimitiveTopology
{
    LINES(2, 2),
    TRIANGLES(3, 3),
    QUADS(4, 6);

    /** Vertices per primitive and indices drawn per primitive (a quad is two triangles). */
    public final int vertexCount;
    public final int indexCount;

    PrimitiveTopology(int vertexCount, int indexCount)
    {
        this.vertexCount = vertexCount;
        this.indexCount = indexCount;
    }

    /** Number of indices needed to draw the given number of vertices. */
    public int indexCount(int vertices)
    {
        return vertices / this.vertexCount * this.indexCount;
    }
}

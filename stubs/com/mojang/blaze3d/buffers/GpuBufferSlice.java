// Stand-in for the game's view of a range of a GPU buffer (host; not rebuilt).
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length)
{}

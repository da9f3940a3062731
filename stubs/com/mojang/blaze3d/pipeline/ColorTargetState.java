// Stand-in for the game's colour target state of a pipeline (host; not rebuilt).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

import java.util.Optional;

/** writeMask has one bit per channel (red 1, green 2, blue 4, alpha 8); 0 writes no colour. */
public record ColorTargetState(Optional<BlendFunction> blendFunction, GpuFormat format, int writeMask)
{
    public static final int WRITE_ALL = 15;
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, WRITE_ALL);

    public ColorTargetState(BlendFunction blendFunction)
    {
        this(Optional.of(blendFunction), GpuFormat.RGBA8_UNORM, WRITE_ALL);
    }
}

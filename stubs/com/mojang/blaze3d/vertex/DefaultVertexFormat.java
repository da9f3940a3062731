// Stand-in for the game's standard vertex layouts (host; not rebuilt).
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.GpuFormat;

/**
 * Only six layouts are defined here, while the game's class of this name defines more standard
 * layouts than these.
 */
public final class DefaultVertexFormat
{
    public static final VertexFormat POSITION_COLOR = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM)
        .build();
    public static final VertexFormat POSITION_TEX = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .build();
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM)
        .build();
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM)
        .addAttribute("Normal", GpuFormat.RGB8_SNORM)
        .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
        .build();
    /** Position, colour, texture, light (UV2) and normal. */
    public static final VertexFormat BLOCK = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .addAttribute("UV2", GpuFormat.RG16_SINT)
        .addAttribute("Normal", GpuFormat.RGB8_SNORM)
        .build();
    /** Position, colour, texture, overlay (UV1), light (UV2) and normal. */
    public static final VertexFormat ENTITY = VertexFormat.builder(0)
        .addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT)
        .addAttribute("UV1", GpuFormat.RG16_SINT)
        .addAttribute("UV2", GpuFormat.RG16_SINT)
        .addAttribute("Normal", GpuFormat.RGB8_SNORM)
        .build();

    private DefaultVertexFormat()
    {}
}

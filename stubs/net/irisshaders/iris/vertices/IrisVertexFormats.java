// Stand-in for the shader mod's extended vertex formats (host; not rebuilt).
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

public final class IrisVertexFormats
{
    /** The game's entity format plus the entity ids, the sprite's middle and the tangent. */
    public static final VertexFormat ENTITY = entity();

    private static VertexFormat entity()
    {
        VertexFormat.Builder builder = VertexFormat.builder(0);

        for (VertexFormat.Element element : DefaultVertexFormat.ENTITY.getElements())
        {
            builder.addAttribute(element.name(), element.format());
        }

        return builder.addAttribute("iris_Entity", GpuFormat.RG32_SINT)
            .addAttribute("mc_midTexCoord", GpuFormat.RG32_FLOAT)
            .addAttribute("at_tangent", GpuFormat.RGB8_SNORM)
            .build();
    }

    private IrisVertexFormats()
    {}
}

// Stand-in for the game's prepared glyph (host; not rebuilt).
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public interface TextRenderable
{
    /** The glyph atlas the glyph is drawn from. */
    GpuTextureView textureView();

    /** Writes the glyph's quad (POSITION_TEX_COLOR and light) in the pose's space. */
    void render(Matrix4f pose, VertexConsumer consumer, int light, boolean seeThrough);
}

// Stand-in for the game's GUI element draw state (host; not rebuilt).
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState
{
    /** Writes the element's vertices in GUI coordinates. */
    void buildVertices(VertexConsumer consumer);

    RenderPipeline pipeline();

    TextureSetup textureSetup();

    /** The clip rectangle, or null for none. */
    ScreenRectangle scissorArea();

    /** The screen area the element covers, or null when unknown. */
    ScreenRectangle bounds();
}

// Stand-in for the game's GUI drawing context (host; not rebuilt).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public class GuiGraphicsExtractor
{
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final int guiWidth;
    private final int guiHeight;

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState guiRenderState, int guiWidth, int guiHeight)
    {
        this.minecraft = minecraft;
        this.guiRenderState = guiRenderState;
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth()
    {
        return this.guiWidth;
    }

    public int guiHeight()
    {
        return this.guiHeight;
    }
}

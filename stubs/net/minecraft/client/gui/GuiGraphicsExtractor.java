// Stand-in for the game's GUI drawing context (host; not rebuilt).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Collects the GUI drawing of one frame. Plain fills, text and items draw nothing here; elements
 * and picture-in-picture states are handed to the GUI render state.
 */
public class GuiGraphicsExtractor
{
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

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

    public Matrix3x2fStack pose()
    {
        return this.pose;
    }

    /** A filled rectangle from x1, y1 to x2, y2 (exclusive) in ARGB. */
    public void fill(int x1, int y1, int x2, int y2, int color)
    {}

    /** Text with its top left at x, y. */
    public void text(Font font, String text, int x, int y, int color, boolean shadow)
    {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow)
    {}

    /** Text with a shadow. */
    public void text(Font font, Component text, int x, int y, int color)
    {
        this.text(font, text, x, y, color, true);
    }

    public void item(ItemStack stack, int x, int y)
    {}

    /** Hands one self-built element to the GUI render state. */
    public void submitGuiElement(GuiElementRenderState element)
    {
        this.guiRenderState.submitGuiElement(element);
    }

    /** Hands one picture-in-picture state to the GUI render state. */
    public void submitPictureInPictureRenderState(PictureInPictureRenderState state)
    {
        this.guiRenderState.submitPicturesInPictureState(state);
    }

    /** Cuts the following drawing to x1, y1 .. x2, y2 (the caller passes the already cut area). */
    public void enableScissor(int x1, int y1, int x2, int y2)
    {}

    public void disableScissor()
    {}
}

// Stand-in for the game's screen base (host; not rebuilt).
package net.minecraft.client.gui.screens;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class Screen
{
    protected final Component title;
    protected Minecraft minecraft;
    public int width;
    public int height;

    protected Screen(Component title)
    {
        this.title = title;
    }

    /** Called when the screen is opened or resized. */
    public final void init(Minecraft minecraft, int width, int height)
    {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.init();
    }

    protected void init()
    {}

    /** Called when files are dropped onto the window while this screen is open. */
    public void onFilesDrop(List<Path> paths)
    {}

    /** Called once per client tick while open. */
    public void tick()
    {}

    /** Called once per frame while open. */
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick)
    {}

    /** Escape closes the screen; other keys are not handled here. */
    public boolean keyPressed(KeyEvent event)
    {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && this.shouldCloseOnEsc())
        {
            this.onClose();

            return true;
        }

        return false;
    }

    public boolean keyReleased(KeyEvent event)
    {
        return false;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick)
    {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event)
    {
        return false;
    }

    /** The wheel turned at GUI position x, y; vertical is positive away from the user. */
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical)
    {
        return false;
    }

    /** A character was typed (after the key press that produced it). */
    public boolean charTyped(char character, int modifiers)
    {
        return false;
    }

    public boolean shouldCloseOnEsc()
    {
        return true;
    }

    public void onClose()
    {
        this.minecraft.gui.setScreen(null);
    }

    /** Called when the screen is closed or replaced. */
    public void removed()
    {}
}

// Stand-in for the game's key event (host; not rebuilt).
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key with its scancode and GLFW modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers)
{
    public boolean hasShiftDown()
    {
        return (this.modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
    }

    public boolean hasControlDown()
    {
        return (this.modifiers & GLFW.GLFW_MOD_CONTROL) != 0;
    }

    public boolean hasAltDown()
    {
        return (this.modifiers & GLFW.GLFW_MOD_ALT) != 0;
    }
}

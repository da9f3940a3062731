package braridor.bbs_mod.graphics.window;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * The game's window as the editor sees it: the GLFW handle and the keys held
 * in it.
 */
public class Window
{
    private static int verticalScroll;

    /** The GLFW window handle, 0 without a window. */
    public static long getWindow()
    {
        Minecraft minecraft = Minecraft.getInstance();

        return minecraft == null ? 0L : minecraft.getWindow().handle();
    }

    public static boolean isKeyPressed(int key)
    {
        Minecraft minecraft = Minecraft.getInstance();

        return minecraft != null && InputConstants.isKeyDown(minecraft.getWindow(), key);
    }

    public static boolean isShiftPressed()
    {
        return isKeyPressed(GLFW.GLFW_KEY_LEFT_SHIFT) || isKeyPressed(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean isCtrlPressed()
    {
        return isKeyPressed(GLFW.GLFW_KEY_LEFT_CONTROL) || isKeyPressed(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean isAltPressed()
    {
        return isKeyPressed(GLFW.GLFW_KEY_LEFT_ALT) || isKeyPressed(GLFW.GLFW_KEY_RIGHT_ALT);
    }

    /** Remembers the last vertical scroll of the mouse wheel. */
    public static void setVerticalScroll(int scroll)
    {
        verticalScroll = scroll;
    }
}

// Stand-in for the game's input constants (host; not rebuilt).
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public final class InputConstants
{
    public static final int KEY_K = GLFW.GLFW_KEY_K;

    private InputConstants()
    {}

    /** True while the key (a GLFW key code) is held in the game's keyboard handler. */
    public static boolean isKeyDown(Window window, int key)
    {
        Minecraft minecraft = Minecraft.getInstance();

        return minecraft != null && minecraft.keyboardHandler.isKeyDown(key);
    }

    /** A key by its GLFW key code. */
    public static final class Key
    {
        private final int value;

        public Key(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return this.value;
        }
    }

    public enum Type
    {
        KEYSYM,
        SCANCODE,
        MOUSE
    }
}

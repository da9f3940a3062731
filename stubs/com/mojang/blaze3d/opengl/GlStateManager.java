// Stand-in for the game's OpenGL state tracker (host; not rebuilt).
package com.mojang.blaze3d.opengl;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

/** Thin wrappers over the GL calls; they need the GL context of the current thread. */
public final class GlStateManager
{
    private GlStateManager()
    {}

    public static void _activeTexture(int texture)
    {
        GL13.glActiveTexture(texture);
    }

    public static void _bindTexture(int texture)
    {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _glBindFramebuffer(int target, int framebuffer)
    {
        GL30.glBindFramebuffer(target, framebuffer);
    }
}

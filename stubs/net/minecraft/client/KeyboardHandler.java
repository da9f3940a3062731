// Stand-in for the game's keyboard handler (host; not rebuilt).
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler
{
    private final Minecraft minecraft;
    private final Set<Integer> heldKeys = new HashSet<>();

    public KeyboardHandler(Minecraft minecraft)
    {
        this.minecraft = minecraft;
    }

    /**
     * A key went down or up. With a screen open, the screen gets the key; otherwise the key
     * mappings bound to it are pressed (or released). A release always lets go of the mappings.
     */
    public void keyPress(long window, int action, KeyEvent event)
    {
        Screen screen = this.minecraft.gui.screen();

        if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT)
        {
            this.heldKeys.add(event.key());

            if (screen != null)
            {
                screen.keyPressed(event);
            }
            else
            {
                KeyMapping.set(event.key(), true);
                KeyMapping.click(event.key());
            }
        }
        else if (action == GLFW.GLFW_RELEASE)
        {
            this.heldKeys.remove(event.key());
            KeyMapping.set(event.key(), false);

            if (screen != null)
            {
                screen.keyReleased(event);
            }
        }
    }

    /** True while the key is held down. */
    public boolean isKeyDown(int key)
    {
        return this.heldKeys.contains(key);
    }
}

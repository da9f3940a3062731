// Stand-in for the game's in-game HUD (host; not rebuilt): the action bar and the F1 hide flag.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Hud
{
    private boolean hidden;

    /** Shows the message in the action bar above the hotbar: one line on standard output. */
    public void setOverlayMessage(Component message, boolean animateColor)
    {
        System.out.println(ChatComponent.stripFormatting(message.getString()));
    }

    public boolean isHidden()
    {
        return this.hidden;
    }

    /** Hides or shows the HUD, as F1 does. */
    public void toggle()
    {
        this.hidden = !this.hidden;
    }
}

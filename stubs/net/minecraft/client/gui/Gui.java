// Stand-in for the game's in-game GUI: the open screen, the chat and the action bar (host; not rebuilt).
package net.minecraft.client.gui;

import braridor.bbs_mod.mixin.client.GuiRenderStateAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;

/** Implements the editor's accessor mixin (GuiRenderStateAccessor) as the class has it once the loader has applied it. */
public class Gui implements GuiRenderStateAccessor
{
    private final Minecraft minecraft;
    /** The in-game HUD: action bar and hide flag. */
    public final Hud hud = new Hud();
    private final ChatComponent chat = new ChatComponent();
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private Screen screen;

    public Gui(Minecraft minecraft)
    {
        this.minecraft = minecraft;
    }

    @Override
    public GuiRenderState bbs$getGuiRenderState()
    {
        return this.guiRenderState;
    }

    public ChatComponent getChat()
    {
        return this.chat;
    }

    /** Shows the message in the action bar above the hotbar: one line on standard output. */
    public void setOverlayMessage(Component message, boolean animateColor)
    {
        System.out.println(ChatComponent.stripFormatting(message.getString()));
    }

    /** The open screen, or null when the game view has the input. */
    public Screen screen()
    {
        return this.screen;
    }

    /** Closes the open screen (its removed() is called) and opens the new one sized to the window. */
    public void setScreen(Screen screen)
    {
        Screen previous = this.screen;

        this.screen = screen;

        if (previous != null && previous != screen)
        {
            previous.removed();
        }

        if (screen != null)
        {
            screen.init(this.minecraft, this.minecraft.getWindow().getGuiScaledWidth(), this.minecraft.getWindow().getGuiScaledHeight());
        }
    }
}

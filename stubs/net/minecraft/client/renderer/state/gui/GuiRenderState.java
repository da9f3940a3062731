// Stand-in for the game's collected GUI draw state (host; not rebuilt).
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState
{
}

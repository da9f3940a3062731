// Stand-in for Fabric's HUD element (host; not rebuilt).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

@FunctionalInterface
public interface HudElement
{
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}

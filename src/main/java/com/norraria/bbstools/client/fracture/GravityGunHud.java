package com.norraria.bbstools.client.fracture;

import braridor.bbs_mod.client.HudSichtbarkeit;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Gravity-gun HUD widget. Renders a small text prompt at the crosshair while
 * the player is either hovering a grabbable bone or actively holding one.
 * <ul>
 *   <li>Hovering, nothing held: <code>● G · grab '&lt;bone&gt;' (Xm)</code></li>
 *   <li>Holding: <code>● Holding · release G to throw</code></li>
 * </ul>
 *
 * <p>Registered via Fabric's {@link HudElementRegistry#addLast} so it renders
 * last and sits on top of the vanilla HUD. Respects BBS's
 * {@code HudSichtbarkeit.istVersteckt()} hide flag — when BBS hides the HUD
 * this renderer is a no-op.
 */
public final class GravityGunHud
{
    private GravityGunHud() {}

    public static void register()
    {
        HudElementRegistry.addLast(
            Identifier.fromNamespaceAndPath("bbstools", "gravity_gun"),
            GravityGunHud::onHudRender
        );
    }

    private static void onHudRender(GuiGraphicsExtractor ctx, DeltaTracker tickCounter)
    {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) return;
        // Nothing is drawn while the BBS HUD is hidden.
        if (HudSichtbarkeit.istVersteckt()) return;   // respect BBS HUD hide

        Font font = client.font;
        if (font == null) return;

        // Position the prompt centred about the crosshair at (width/2, height/2).
        int screenW = ctx.guiWidth();
        int screenH = ctx.guiHeight();
        int cx = screenW / 2;
        int cy = screenH / 2;

        // Holding takes priority, and no hover probe runs while a body is held.
        if (GravityGunHandler.isHolding())
        {
            String label = "§a● §fHolding · release G to throw";
            int w = font.width(label);
            // Centred horizontally on the crosshair and drawn 12 px below it. The § codes set the
            // bullet colour and then switch back to white.
            ctx.text(font, Component.literal(label), cx - w / 2, cy + 12, 0xFFFFFFFF);
        }
        else
        {
            // The hover probe runs a full ray test over every body each time the HUD renders.
            GravityGunHandler.HoverInfo hover = GravityGunHandler.getHoverInfo();
            if (hover != null)
            {
                String label = String.format("§e● §fG · grab '%s' (%.1fm)",
                    hover.boneName, hover.distance);
                int w = font.width(label);
                ctx.text(font, Component.literal(label), cx - w / 2, cy + 12, 0xFFFFFFFF);
            }
        }
    }
}

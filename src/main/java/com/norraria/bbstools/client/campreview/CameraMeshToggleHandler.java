/*
 * Toggles frustum-mesh visibility when K is pressed during gameplay, checked at the end of each
 * client tick, and reports the new state in chat. Edge detection against the previous tick's key
 * state makes one press flip the flag once, however long the key is held.
 */
package com.norraria.bbstools.client.campreview;

import com.norraria.bbstools.client.util.CameraFrustumVisibility;
import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the 'K' key — toggles cam-frustum-mesh visibility
 * ({@link CameraFrustumVisibility#visible}).
 */
public final class CameraMeshToggleHandler {

    private static final Logger LOG = LoggerFactory.getLogger("bbstools/cam-preview/mesh-toggle");

    /**
     * Key state seen on the last tick that got past the screen check.
     */
    private static boolean wasPressed;

    private CameraMeshToggleHandler() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
        LOG.info("Camera-mesh visibility toggle registered (K)");
    }

    private static void tick() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getWindow() == null) return;
            // Returning here also leaves wasPressed unchanged, so key presses made while a screen
            // is open never toggle.
            if (mc.gui.screen() != null) return; // don't fire while a screen is open
            boolean down = InputConstants.isKeyDown(
                    Minecraft.getInstance().getWindow(), InputConstants.KEY_K);
            // Only the up-to-down transition toggles; holding K keeps down and wasPressed both
            // true.
            if (down && !wasPressed) {
                CameraFrustumVisibility.toggle();
                announce("§6[BBSTools] §fCamera meshes "
                        + (CameraFrustumVisibility.visible
                                ? "§avisible" : "§7hidden"));
            }
            wasPressed = down;
        } catch (Throwable t) {
            LOG.debug("mesh-toggle tick failed: {}", t.toString());
        }
    }

    private static void announce(String msg) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Without a player, for example before a world is joined, the toggle still happens but
            // no message is shown.
            if (mc != null && mc.player != null) {
                mc.player.sendSystemMessage(Component.literal(msg));
            }
        } catch (Throwable ignored) {}
    }
}

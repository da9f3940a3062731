/*
 * Keeps the editor panel's background opacity in PANEL_BG_ALPHA, along with LAST_USER_VALUE, a
 * partly transparent value that a toggle can return to. register runs at startup: it restores both
 * values from bbstools/transparency.json in the Fabric config directory. It then hooks a client
 * tick handler that toggles on Ctrl+Alt plus the key bound to the toggle mapping. Every change
 * made through toggle or set passes through recordUndo, which pushes an undo entry whose actions
 * restore the values and then writes the file.
 */
package com.norraria.bbstools.client.ui.theme;

import com.norraria.bbstools.client.keybinds.BBSKeyCategories;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoEntry;
import com.norraria.bbstools.client.ui.undo.BBSToolsUndoStack;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BBSToolsTransparency {
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/theme/transparency");

    /**
     * Opacity from 0 to 1, where 1.0 is fully opaque; the settings slider reads it back every
     * frame.
     */
    public static volatile float PANEL_BG_ALPHA = 1.0F;

    /**
     * set, toggle and the undo actions update this only with values below 0.999, so toggling away
     * from full opacity has a partly transparent value to return to.
     */
    public static volatile float LAST_USER_VALUE = 0.5F;

    private static KeyMapping toggleKey;
    /**
     * Holds the combo state from the previous tick.
     */
    private static boolean lastKeyDown = false;

    private BBSToolsTransparency() {}

    public static void register() {
        // Restores the saved values before the key mapping and tick handler that can change them
        // exist.
        loadFromDisk();

        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.bbstools.ui_transparency_toggle",
                InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_T,
                BBSKeyCategories.BBSTOOLS
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client == null || client.getWindow() == null) return;
            client.getWindow().handle();
            boolean ctrl = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_CONTROL)
                        || InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_RIGHT_CONTROL);
            boolean alt  = InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_LEFT_ALT)
                        || InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), GLFW.GLFW_KEY_RIGHT_ALT);
            // Polls the raw keys each tick, T as the key the toggle mapping is bound to, so the combo
            // also works in the editor, but not while an editor field has the focus. lastKeyDown
            // makes the combo fire once per press, not on every tick it is held.
            UIBaseMenu menu = UIScreen.getCurrentMenu();
            boolean t = (menu == null || !menu.context.isFocused())
                    && InputConstants.isKeyDown(Minecraft.getInstance().getWindow(), KeyMappingHelper.getBoundKeyOf(toggleKey).getValue());
            // The combo needs Ctrl (left or right), Alt (left or right) and the bound key, all
            // held in the same tick.
            boolean combo = ctrl && alt && t;
            // When the combo triggers, the new alpha appears as a rounded percent in the HUD
            // overlay message (0.5 shows as 50), but only while a player exists.
            if (combo && !lastKeyDown) {
                toggle();
                if (client.player != null) {
                    Minecraft.getInstance().gui.hud.setOverlayMessage(
                            Component.literal(String.format("§a[BBSTools] §fEditor-Hintergrund-Transparenz: §b%d%%",
                                    Math.round(PANEL_BG_ALPHA * 100))),
                            false
                    );
                }
            }
            lastKeyDown = combo;
        });

        LOG.info("Transparency toggle (Ctrl+Alt+T) registered");
    }

    /**
     * At 0.999 or more it switches to LAST_USER_VALUE; otherwise it stores the current value there
     * and goes to 1.0. For example, alpha 0.4 toggles to 1.0 and leaves LAST_USER_VALUE at 0.4,
     * and the next toggle returns to 0.4.
     */
    public static void toggle() {
        float before = PANEL_BG_ALPHA;
        if (PANEL_BG_ALPHA >= 0.999F) {
            PANEL_BG_ALPHA = LAST_USER_VALUE;
        } else {
            LAST_USER_VALUE = PANEL_BG_ALPHA;
            PANEL_BG_ALPHA = 1.0F;
        }
        float after = PANEL_BG_ALPHA;
        recordUndo(before, after, "Toggle transparency");
        LOG.info("PANEL_BG_ALPHA = {}", PANEL_BG_ALPHA);
    }

    /**
     * Clamps to 0..1 before storing. A value of 1.0 leaves LAST_USER_VALUE alone so the toggle
     * keeps its earlier target.
     */
    public static void set(float v) {
        if (v < 0.0F) v = 0.0F;
        if (v > 1.0F) v = 1.0F;
        float before = PANEL_BG_ALPHA;
        PANEL_BG_ALPHA = v;
        if (v < 0.999F) LAST_USER_VALUE = v;
        recordUndo(before, v, "Set transparency");
    }

    private static void recordUndo(float before, float after, String label) {
        // Changes under 0.001 neither push an entry nor save; set(1.0) while already at 1.0 is one
        // such case.
        if (Math.abs(before - after) < 0.001F) return;
        // The lambdas capture before and after. Both actions also refresh LAST_USER_VALUE under
        // the same 0.999 rule and rewrite the file, so undo and disk stay in step. The label shows
        // rounded percents, for example "Set transparency (100% → 40%)".
        BBSToolsUndoStack.push(new BBSToolsUndoEntry(
                String.format("%s (%d%% → %d%%)", label, Math.round(before * 100), Math.round(after * 100)),
                () -> { PANEL_BG_ALPHA = before; if (before < 0.999F) LAST_USER_VALUE = before; saveToDisk(); },
                () -> { PANEL_BG_ALPHA = after;  if (after  < 0.999F) LAST_USER_VALUE = after;  saveToDisk(); }
        ));
        saveToDisk();
    }

    /**
     * Creates the bbstools folder under the Fabric config directory on first use, so later writes
     * have a parent directory.
     */
    private static java.io.File getFile() {
        java.io.File configRoot = FabricLoader.getInstance().getConfigDir().toFile();
        java.io.File bbsDir = new java.io.File(configRoot, "bbstools");
        if (!bbsDir.exists()) {
            bbsDir.mkdirs();
        }
        return new java.io.File(bbsDir, "transparency.json");
    }

    private static void loadFromDisk() {
        java.io.File f = getFile();
        // With no file yet, the defaults of 1.0 and 0.5 stay in place.
        if (!f.exists()) return;
        try {
            String body = new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
            // Missing or unparseable fields fall back to those same defaults, and both values read
            // are clamped to 0..1 before use.
            float alpha = parseField(body, "alpha", 1.0F);
            float last  = parseField(body, "lastUserValue", 0.5F);
            if (alpha < 0F) alpha = 0F; else if (alpha > 1F) alpha = 1F;
            if (last  < 0F) last  = 0F; else if (last  > 1F) last  = 1F;
            PANEL_BG_ALPHA = alpha;
            LAST_USER_VALUE = last;
            LOG.info("Loaded transparency state alpha={} lastUserValue={}", alpha, last);
        } catch (Exception ex) {
            LOG.warn("Failed to load transparency state from {} — keeping defaults", f, ex);
        }
    }

    private static void saveToDisk() {
        java.io.File f = getFile();
        try {
            // Locale.ROOT keeps the decimal separator a dot, which parseField depends on. Values
            // are written with four decimals, so 0.5 becomes 0.5000.
            String body = java.lang.String.format(java.util.Locale.ROOT,
                "{\n  \"alpha\": %.4f,\n  \"lastUserValue\": %.4f\n}\n",
                PANEL_BG_ALPHA, LAST_USER_VALUE);
            java.nio.file.Files.write(f.toPath(), body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (java.io.IOException ex) {
            LOG.warn("Failed to save transparency state to {}", f, ex);
        }
    }

    /**
     * Reads a number without a JSON parser. It finds the quoted key, moves to the next colon,
     * skips spaces and tabs, then takes an optional minus sign followed by digits and dots. For
     * "alpha": 0.5000 it returns 0.5, while a lone "-" or "1.2.3" fails Float.parseFloat and
     * yields defaultValue.
     */
    private static float parseField(String body, String key, float defaultValue) {
        try {
            String needle = "\"" + key + "\"";
            int i = body.indexOf(needle);
            if (i < 0) return defaultValue;
            i = body.indexOf(':', i);
            if (i < 0) return defaultValue;
            int start = i + 1;
            while (start < body.length() && (body.charAt(start) == ' ' || body.charAt(start) == '\t')) start++;
            int j = start;
            if (j < body.length() && body.charAt(j) == '-') j++;
            while (j < body.length() && (Character.isDigit(body.charAt(j)) || body.charAt(j) == '.')) j++;
            // j <= start means no number starts after the colon, as happens when the value is a
            // quoted string.
            if (j <= start) return defaultValue;
            return Float.parseFloat(body.substring(start, j));
        } catch (Throwable t) {
            return defaultValue;
        }
    }
}

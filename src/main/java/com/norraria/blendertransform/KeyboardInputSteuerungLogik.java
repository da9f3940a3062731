/*
 * Drives player movement from raw keyboard state while a film panel in the dashboard is
 * controlling. In that case it rewrites keyPresses from the W, S, A, D, space and left shift keys
 * and returns a normalized movement vector. Otherwise it returns null and leaves the input
 * untouched.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.graphics.window.Window;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;

import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.lwjgl.glfw.GLFW;

public final class KeyboardInputSteuerungLogik
{
    private KeyboardInputSteuerungLogik()
    {}

    public static Vec2 uebernehmen(KeyboardInput input)
    {
        UIBaseMenu menu = UIScreen.getCurrentMenu();

        if (menu instanceof UIDashboard dashboard && dashboard.getPanels().panel instanceof UIFilmPanel filmPanel && filmPanel.getController().isControlling())
        {
            boolean vor = Window.isKeyPressed(GLFW.GLFW_KEY_W);
            boolean zurueck = Window.isKeyPressed(GLFW.GLFW_KEY_S);
            boolean links = Window.isKeyPressed(GLFW.GLFW_KEY_A);
            boolean rechts = Window.isKeyPressed(GLFW.GLFW_KEY_D);

            // The sprint flag is carried over from the existing keyPresses, since no key is read
            // for it.
            input.keyPresses = new Input(vor, zurueck, links, rechts, Window.isKeyPressed(GLFW.GLFW_KEY_SPACE), Window.isKeyPressed(GLFW.GLFW_KEY_LEFT_SHIFT), input.keyPresses.sprint());

            // W with D gives (-1, 1) before normalizing, about (-0.707, 0.707); left and forward
            // count as positive.
            return new Vec2(richtung(links, rechts), richtung(vor, zurueck)).normalized();
        }

        return null;
    }

    private static float richtung(boolean vor, boolean zurueck)
    {
        // Both pressed or neither pressed cancel out to 0.
        return vor == zurueck ? 0F : vor ? 1F : -1F;
    }
}

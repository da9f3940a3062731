/*
 * On the first end of a client tick, adds left Control to the BBS axes-toggle key combo when that
 * combo holds F8 and neither Control key, so [F8] becomes [F8, LEFT_CONTROL]. The done flag limits
 * the tick hook to a single apply call. A missing combo or key list, one lacking F8, or one
 * already holding a Control key is left unchanged.
 */
package com.norraria.bbstools.client.keybinds;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.ui.Keys;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AxesToggleKeyFix
{
    private static final Logger LOG = LoggerFactory.getLogger("bbstools/axes-key-fix");

    private static boolean done = false;

    private AxesToggleKeyFix()
    {
    }

    public static void register()
    {
        ClientTickEvents.END_CLIENT_TICK.register(client ->
        {
            // The flag is set before apply runs, so a failing apply is not retried on later ticks.
            if (!done) { done = true; apply(); }
        });
    }

    public static void apply()
    {
        try
        {
            KeyCombo combo = Keys.TRANSFORMATIONS_TOGGLE_AXES;
            if (combo == null) return;

            List<Integer> ks = combo.keys;
            if (ks == null) return;

            if (ks.contains(GLFW.GLFW_KEY_LEFT_CONTROL)
                || ks.contains(GLFW.GLFW_KEY_RIGHT_CONTROL))
            {
                return;
            }

            if (!ks.contains(GLFW.GLFW_KEY_F8)) return;

            // The combo receives a new list with Control appended instead of having its existing
            // list changed in place.
            List<Integer> rebuilt = new ArrayList<>(ks);
            rebuilt.add(GLFW.GLFW_KEY_LEFT_CONTROL);
            combo.keys = rebuilt;

            LOG.info("Rebound BBS TRANSFORMATIONS_TOGGLE_AXES from F8 to Ctrl+F8 (resolves conflict with EDITOR_CAM_CYCLE)");
        }
        catch (Throwable t)
        {
            LOG.warn("Failed to rebind axes-toggle: {}", t.toString());
        }
    }
}

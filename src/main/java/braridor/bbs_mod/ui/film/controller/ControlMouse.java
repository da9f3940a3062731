/*
 * Handles mouse input while the film controller is controlling an entity. pin moves the UI cursor
 * to (-1,-1), and steer either turns the player or feeds mouse deltas into a virtual stick. Both
 * do nothing while a modal gizmo drag runs.
 */
package braridor.bbs_mod.ui.film.controller;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.network.ClientNetwork;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.film.replays.FilmGizmoDrag;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.utils.MathUtils;

import net.minecraft.client.Minecraft;

public class ControlMouse
{
    public static void pin(UIFilmPanel panel, UIContext context)
    {
        if (!panel.getController().isControlling() || context == null)
        {
            return;
        }

        /* A modal gizmo drag relies on continuous mouse movement; pinning the
         * cursor to (-1,-1) would break it. */
        if (isModalDragRunning(panel))
        {
            return;
        }

        context.mouseY = -1;
        context.mouseX = -1;
    }

    /**
     * True only when the setting for transform hotkeys while controlling is on and a modal
     * transform is active.
     */
    public static boolean isModalDragRunning(UIFilmPanel panel)
    {
        return BBSSettings.transformHotkeysWhileControlling.get()
            && FilmGizmoDrag.isModalTransformActive(panel);
    }

    public static void steer(UIFilmController controller, int x, int y, int lastX, int lastY)
    {
        if (!controller.canControl() || isModalDragRunning(controller.panel))
        {
            return;
        }

        if (controller.isMouseLookMode() && ClientNetwork.isIsBBSModOnServer())
        {
            Minecraft minecraft = Minecraft.getInstance();

            // Mouse deltas are halved before they turn the player directly.
            minecraft.player.turn((x - lastX) / 2F, (y - lastY) / 2F);
        }
        else
        {
            // The vertical delta goes to the stick's x and the horizontal delta to its y; 100
            // pixels give a full deflection. For example, 50 pixels down adds 0.5 to x, and each
            // axis is clamped to [-1, 1].
            float sensitivity = 100F;

            controller.mouseStick.add((y - lastY) / sensitivity, (x - lastX) / sensitivity);
            controller.mouseStick.x = MathUtils.clamp(controller.mouseStick.x, -1F, 1F);
            controller.mouseStick.y = MathUtils.clamp(controller.mouseStick.y, -1F, 1F);
        }
    }
}

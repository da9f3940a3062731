/*
 * Tests how mouse movement over the film viewport feeds the film controller while an actor is
 * controlled. H starts control with the mouse at the viewport centre, and later moves are read as
 * stick deflection. In the actor's own view, reached with alt+4, the mouse also turns the local
 * player. The player's yaw and pitch are saved before they change, so `giveBack` can end control,
 * return to the camera view and restore them.
 */
package braridor.bbs_mod.ui.film.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import braridor.bbs_mod.network.ClientNetwork;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.utils.Area;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The mouse while an actor is controlled in the film viewport.
 */
class ControlMouseTest
{
    UIFilmPanel panel;
    float[] player;

    @AfterEach
    void giveBack()
    {
        UIFilmController controller = this.panel.getController();

        if (controller.isControlling())
        {
            // Only toggled while still controlling, so teardown ends control rather than starting
            // it.
            controller.toggleControl();
        }

        controller.setPov(UIFilmController.POV_CAMERA);
        Minecraft.getInstance().player.setYRot(this.player[0]);
        Minecraft.getInstance().player.setXRot(this.player[1]);
    }

    @Test
    void theMouseDeflectsTheStickAndInTheActorsViewTurnsThePlayer() throws Exception
    {
        this.panel = Bedienung.neuerFilm(Bedienung.dashboard(), "control_mouse_film");
        UIFilmController controller = this.panel.getController();
        LocalPlayer player = Minecraft.getInstance().player;
        Area viewport = this.panel.preview.getViewport();
        int x = viewport.mx();
        int y = viewport.my();

        // Yaw and pitch in that order, saved before any input turns the player.
        this.player = new float[] {player.getYRot(), player.getXRot()};
        this.panel.replayEditor.replaysList.replays.addReplay();
        controller.createEntities();
        // The mouse is placed at the viewport centre before H, so later moves are measured from
        // there.
        Main.input("move " + x + " " + y);
        Main.input("key H");
        assertTrue(controller.canControl());

        /* 100 pixels are a full deflection; the vertical movement turns the pitch */
        Main.input("move " + (x + 50) + " " + (y - 20));
        // Moving 50 right and 20 up gives 50 / 100 = 0.5 on y and -20 / 100 = -0.2 on x: the
        // horizontal movement lands in y, the vertical in x.
        assertEquals(0.5F, controller.mouseStick.y, 1E-4F);
        assertEquals(-0.2F, controller.mouseStick.x, 1E-4F);

        /* In the actor's own view the mouse turns the player, as the server has the editor (its handshake on join) */
        Main.input("key alt+4");
        float yaw = player.getYRot();

        // A further 40 pixels right adds 20 degrees of yaw, half a degree per pixel, while the
        // stick's y stays 0.5 instead of reaching 0.9.
        Main.input("move " + (x + 90) + " " + (y - 20));
        // The player turns only when the client sees the mod on the server, which this asserts.
        assertTrue(ClientNetwork.isIsBBSModOnServer());
        assertEquals(yaw + 20F, player.getYRot(), 1E-4F);
        assertEquals(0.5F, controller.mouseStick.y, 1E-4F);
    }
}

package braridor.bbs_mod.client;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import org.lwjgl.opengl.GL11;

/**
 * Drahtgitter-Schalter für die Weltdarstellung über {@code glPolygonMode}:
 * in {@code START_MAIN} gesetzt, in {@code COLLECT_SUBMITS} und {@code END_MAIN}
 * wieder auf gefüllt zurückgesetzt.
 */
public final class WeltDrahtgitter
{
    private static boolean an;

    private WeltDrahtgitter()
    {}

    public static boolean istAn()
    {
        return an;
    }

    public static void umschalten()
    {
        an = !an;
    }

    /** Verdrahtet die Ereignisse – einmal beim Start aufrufen, sonst tut das Flag nichts. */
    public static void anmelden()
    {
        // Each call adds another set of listeners.
        LevelRenderEvents.START_MAIN.register((context) ->
        {
            if (an)
            {
                // Line mode is set only while the flag is on.
                GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_LINE);
            }
        });

        // The reset runs whether or not the flag is on, so everything from COLLECT_SUBMITS on is
        // drawn filled even if the flag changed mid-frame.
        LevelRenderEvents.COLLECT_SUBMITS.register((context) -> GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL));
        LevelRenderEvents.END_MAIN.register((context) -> GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, GL11.GL_FILL));
    }
}

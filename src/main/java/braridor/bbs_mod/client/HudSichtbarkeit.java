package braridor.bbs_mod.client;

import net.minecraft.client.Minecraft;

/**
 * Hilfe für die HUD-Sichtbarkeit.
 */
public final class HudSichtbarkeit
{
    /** Ist das HUD gerade versteckt? */
    public static boolean istVersteckt()
    {
        return Minecraft.getInstance().gui.hud.isHidden();
    }

    /** HUD in den gewünschten Zustand setzen. */
    public static void verstecken(boolean versteckt)
    {
        // toggle only flips the state, so the current state is compared first. Passing the state
        // the HUD already has does nothing.
        if (istVersteckt() != versteckt)
        {
            Minecraft.getInstance().gui.hud.toggle();
        }
    }

    private HudSichtbarkeit()
    {}
}

package com.norraria.bbstools.kernel.logik;

import com.norraria.bbstools.editormode.EditorMode;

import net.minecraft.world.entity.Mob;

/**
 * Prueft, ob ein Mob im Editor-Modus seinen Tick ueberspringen soll.
 */
public final class EditorModeTickSkipLogik
{
    private EditorModeTickSkipLogik()
    {}

    /**
     * @return {@code true} wenn die injizierte Methode sofort per
     *     early-{@code return} verlassen werden soll, {@code false} wenn
     *     sie normal weiterlaufen darf.
     */
    public static boolean ueberspringen(Object mob)
    {
        // Non-mobs, including null, never skip. Only mobs for which EditorMode.shouldBypass holds
        // return true.
        return mob instanceof Mob m && EditorMode.shouldBypass(m);
    }
}

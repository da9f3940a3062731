/*
 * Skips rendering for an entity only when it is a Mob and editor mode asks to bypass it.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.editormode.EditorMode;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class EditorModeMobRenderSkipLogik
{
    private EditorModeMobRenderSkipLogik()
    {}

    public static boolean ueberspringen(Entity entity)
    {
        return entity instanceof Mob mob && EditorMode.shouldBypass(mob);
    }
}

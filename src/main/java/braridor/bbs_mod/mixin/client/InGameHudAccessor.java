/*
 * Exposes Gui's extractRenderState through a Mixin invoker named bbs$renderMainHud, so callers can
 * trigger it with a delta tracker and two flags.
 */
package braridor.bbs_mod.mixin.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Gui.class)
public interface InGameHudAccessor
{
    @Invoker("extractRenderState")
    public void bbs$renderMainHud(DeltaTracker delta, boolean ersterSchalter, boolean zweiterSchalter);
}

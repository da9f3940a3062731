/*
 * Reads the guiRenderState field of Gui through a Mixin accessor, so callers reach the HUD's
 * render state by casting.
 */
package braridor.bbs_mod.mixin.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Gui.class)
public interface GuiRenderStateAccessor
{
    @Accessor("guiRenderState")
    public GuiRenderState bbs$getGuiRenderState();
}

/*
 * Gives read access to the private guiRenderState field of GuiGraphicsExtractor through a
 * Mixin-generated getter, reached by casting an instance to this interface.
 */
package braridor.bbs_mod.mixin.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccessor
{
    @Accessor("guiRenderState")
    public GuiRenderState bbs$getGuiRenderState();
}

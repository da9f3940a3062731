/*
 * Lets code read LevelRenderer's private levelRenderState through a Mixin-generated getter, by
 * casting the renderer to this interface.
 */
package braridor.bbs_mod.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor
{
    @Accessor("levelRenderState")
    public LevelRenderState bbs$getLevelRenderState();
}

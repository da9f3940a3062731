/*
 * Exposes private fields of BlockModelRenderState through Mixin-generated getters. Other code can
 * cast a render state to this interface and read its model parts, render type, tint layers,
 * transformations and special renderer.
 */
package braridor.bbs_mod.mixin.client;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;

import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockModelRenderState.class)
public interface BlockModelRenderStateAccessor
{
    /**
     * Each getter reads the field named in its annotation directly. That field name must match the
     * game's field, or the accessor cannot be applied.
     */
    @Accessor("modelParts")
    public List<BlockStateModelPart> bbs$getModelParts();

    @Accessor("renderType")
    public RenderType bbs$getRenderType();

    @Accessor("transformation")
    public Matrix4fc bbs$getTransformation();

    @Accessor("tintLayers")
    public IntList bbs$getTintLayers();

    @Accessor("specialRenderer")
    public SpecialModelRenderer<?> bbs$getSpecialRenderer();

    @Accessor("specialRendererTransformation")
    public Matrix4fc bbs$getSpecialRendererTransformation();
}

// Stand-in for the game's resolved block model, ready to submit (host; not rebuilt).
package net.minecraft.client.renderer.block;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.mixin.client.BlockModelRenderStateAccessor;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;

import org.joml.Matrix4fc;

/**
 * Implements the editor's accessor mixin (BlockModelRenderStateAccessor) as the class has it
 * once the loader has applied that mixin.
 */
public class BlockModelRenderState implements BlockModelRenderStateAccessor
{
    public static final int[] EMPTY_TINTS = new int[0];

    public int blockLightCoords;

    final List<BlockStateModelPart> modelParts = new ArrayList<>();
    RenderType renderType;
    Matrix4fc transformation;
    IntList tintLayers;
    SpecialModelRenderer<?> specialRenderer;
    Matrix4fc specialRendererTransformation;
    /** Fabric's mesh of a block whose model emits one instead of parts. */
    MutableMesh mesh;

    @Override
    public List<BlockStateModelPart> bbs$getModelParts()
    {
        return this.modelParts;
    }

    @Override
    public RenderType bbs$getRenderType()
    {
        return this.renderType;
    }

    @Override
    public Matrix4fc bbs$getTransformation()
    {
        return this.transformation;
    }

    @Override
    public IntList bbs$getTintLayers()
    {
        return this.tintLayers;
    }

    @Override
    public SpecialModelRenderer<?> bbs$getSpecialRenderer()
    {
        return this.specialRenderer;
    }

    @Override
    public Matrix4fc bbs$getSpecialRendererTransformation()
    {
        return this.specialRendererTransformation;
    }
}

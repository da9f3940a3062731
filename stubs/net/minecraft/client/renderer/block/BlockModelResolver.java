// Stand-in for the game's resolver of block states into render states (host; not rebuilt).
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver
{
    private final ModelManager modelManager;

    public BlockModelResolver(ModelManager modelManager)
    {
        this.modelManager = modelManager;
    }

    /** Fills {@code state} with the parts of the block's model; a block without parts gets no layer. */
    public void update(BlockModelRenderState state, BlockState block, BlockDisplayContext context)
    {
        state.modelParts.clear();
        this.modelManager.getBlockStateModelSet().get(block).collectParts(state.modelParts);
        /* the stand-in's blocks have no layer of their own: all are drawn as moving blocks */
        state.renderType = state.modelParts.isEmpty() ? null : RenderTypes.translucentMovingBlock();
    }
}

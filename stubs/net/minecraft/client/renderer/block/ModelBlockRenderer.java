// Stand-in for the game's block tesselator (host; not rebuilt).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Puts every quad of the model at the offset (no face culling, ambient occlusion or tints). */
public class ModelBlockRenderer
{
    public ModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors colors)
    {}

    public void tesselateBlock(BlockQuadOutput output, float x, float y, float z, Level level, BlockPos pos, BlockState state, BlockStateModel model, long seed)
    {
        List<BlockStateModelPart> parts = new ArrayList<>();
        QuadInstance instance = new QuadInstance();

        model.collectParts(parts);

        for (BlockStateModelPart part : parts)
        {
            for (Direction side : Direction.values())
            {
                part.getQuads(side).forEach((quad) -> output.put(x, y, z, quad, instance));
            }
        }
    }
}

// Stand-in for the game's item that places a block (host; not rebuilt).
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item
{
    /** Puts the block into the level at the clicked position. */
    public boolean placeBlock(BlockPlaceContext context, BlockState state)
    {
        return context.getLevel().setBlock(context.getClickedPos(), state, 11);
    }
}

// Stand-in for the game's baked model manager (host; not rebuilt).
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.BlockStateModelSet;

public class ModelManager
{
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet()
    {
        return this.blockStateModelSet;
    }
}

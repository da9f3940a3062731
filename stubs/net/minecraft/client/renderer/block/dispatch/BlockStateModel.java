// Stand-in for the game's baked model of a block state (host; not rebuilt).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

public class BlockStateModel
{
    private final List<BlockStateModelPart> parts;

    public BlockStateModel(List<BlockStateModelPart> parts)
    {
        this.parts = parts;
    }

    public void collectParts(List<BlockStateModelPart> output)
    {
        output.addAll(this.parts);
    }
}

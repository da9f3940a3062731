// Stand-in for the game's context a block model is resolved in (host; not rebuilt).
package net.minecraft.client.renderer.block.model;

public final class BlockDisplayContext
{
    private BlockDisplayContext()
    {}

    public static BlockDisplayContext create()
    {
        return new BlockDisplayContext();
    }
}

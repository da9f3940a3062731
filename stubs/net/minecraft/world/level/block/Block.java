// Stand-in for the game's block (host; not rebuilt).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block
{
    private final BlockState defaultState;

    public Block()
    {
        this.defaultState = new BlockState(this);
    }

    /** The block's sounds; blocks sound like stone unless they say otherwise, as in the game. */
    public SoundType getSoundType()
    {
        return SoundType.STONE;
    }

    public BlockState defaultBlockState()
    {
        return this.defaultState;
    }

    @Override
    public String toString()
    {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);

        return "Block{" + (id == null ? "unregistered" : id.toString()) + "}";
    }
}

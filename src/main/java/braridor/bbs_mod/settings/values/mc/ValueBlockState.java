package braridor.bbs_mod.settings.values.mc;

import braridor.bbs_mod.settings.values.base.BaseValueBasic;

import net.minecraft.world.level.block.state.BlockState;

public class ValueBlockState extends BaseValueBasic<BlockState>
{
    public ValueBlockState(String id)
    {
        super(id, null);
    }
}

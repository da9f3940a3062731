/*
 * Holds a block state, saved only as the registry id of its block, so the state's properties are
 * not kept and loading yields the block's default state.
 */
package braridor.bbs_mod.settings.values.mc;

import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.StringType;
import braridor.bbs_mod.settings.values.base.BaseValueBasic;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blockzustand; gespeichert als Kennung des Blocks (sein Grundzustand), ohne Block als leerer Text.
 */
public class ValueBlockState extends BaseValueBasic<BlockState>
{
    public ValueBlockState(String id)
    {
        super(id, null);
    }

    @Override
    public BaseType toData()
    {
        // An unset value, or a block the registry gives no key for, is written as empty text.
        Identifier key = this.value == null ? null : BuiltInRegistries.BLOCK.getKey(this.value.getBlock());

        return new StringType(key == null ? "" : key.toString());
    }

    @Override
    public void fromData(BaseType data)
    {
        // Data that is not text leaves the current state unchanged.
        if (!(data instanceof StringType string))
        {
            return;
        }

        // Empty text, or text that tryParse cannot parse as an id, leaves the value null.
        Identifier key = string.value.isEmpty() ? null : Identifier.tryParse(string.value);
        Block block = key == null ? null : BuiltInRegistries.BLOCK.getValue(key);

        this.value = block == null ? null : block.defaultBlockState();
    }
}

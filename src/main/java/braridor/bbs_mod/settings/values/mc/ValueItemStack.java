/*
 * Holds an item stack, starting as ItemStack.EMPTY, with reading and writing inherited from the
 * base class.
 */
package braridor.bbs_mod.settings.values.mc;

import braridor.bbs_mod.settings.values.base.BaseValueBasic;

import net.minecraft.world.item.ItemStack;

public class ValueItemStack extends BaseValueBasic<ItemStack>
{
    public ValueItemStack(String id)
    {
        super(id, ItemStack.EMPTY);
    }
}

// Stand-in for the game's item (host; not rebuilt).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class Item
{
    public Item()
    {}

    /** Using the item in the air: a plain item does nothing. */
    public InteractionResult use(Level level, Player player, InteractionHand hand)
    {
        return InteractionResult.PASS;
    }

    /** Using the item on a block: a plain item does nothing. */
    public InteractionResult useOn(UseOnContext context)
    {
        return InteractionResult.PASS;
    }
}

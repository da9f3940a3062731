// Stand-in for the game's item stack (host; not rebuilt).
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public final class ItemStack
{
    /**
     * The empty stack holds a null item here, not air as in the game.
     */
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private int popTime;

    public ItemStack(Item item, int count)
    {
        this.item = item;
        this.count = count;
    }

    public Item getItem()
    {
        return this.item;
    }

    public int getCount()
    {
        return this.count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    /** True when both stacks hold the same item (counts may differ). */
    public static boolean isSameItem(ItemStack a, ItemStack b)
    {
        return a.getItem() == b.getItem();
    }

    public int getPopTime()
    {
        return this.popTime;
    }

    /** Ticks of the pick-up bounce shown in the hotbar. */
    public void setPopTime(int popTime)
    {
        this.popTime = popTime;
    }

    public boolean isEmpty()
    {
        return this == EMPTY || this.item == null || this.count <= 0;
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand)
    {
        return this.isEmpty() ? InteractionResult.PASS : this.item.use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context)
    {
        return this.isEmpty() ? InteractionResult.PASS : this.item.useOn(context);
    }

    public ItemStack copy()
    {
        // This copies only the item and count, while the game also copies the pop time and
        // components.
        return this.isEmpty() ? EMPTY : new ItemStack(this.item, this.count);
    }
}

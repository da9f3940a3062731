// Stand-in for the game's context of using an item on a block (host; not rebuilt).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext
{
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;
    private final Level level;
    private final ItemStack itemStack;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult)
    {
        this(player.level(), player, hand, player.getItemInHand(hand), hitResult);
    }

    protected UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult)
    {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
        this.itemStack = itemStack;
        this.level = level;
    }

    public BlockHitResult getHitResult()
    {
        return this.hitResult;
    }

    /** The block that was clicked. */
    public BlockPos getClickedPos()
    {
        return this.hitResult.getBlockPos();
    }

    public ItemStack getItemInHand()
    {
        return this.itemStack;
    }

    /** The player, or null when the item was used without one (e.g. by a dispenser). */
    public Player getPlayer()
    {
        return this.player;
    }

    public InteractionHand getHand()
    {
        return this.hand;
    }

    public Level getLevel()
    {
        return this.level;
    }
}

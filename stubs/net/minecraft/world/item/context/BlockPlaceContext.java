// Stand-in for the game's context of placing a block (host; not rebuilt).
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext
{
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult)
    {
        super(player.level(), player, hand, itemStack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        // Placing into an air block (nothing clicked) puts the block there; otherwise beside the clicked face.
        this.replaceClicked = player.level().getBlockState(hitResult.getBlockPos()).isAir();
    }

    public BlockPlaceContext(UseOnContext context)
    {
        this(context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    /** Where the block goes: the clicked block when it can be replaced, else the block beside the clicked face. */
    @Override
    public BlockPos getClickedPos()
    {
        return this.replaceClicked ? this.getHitResult().getBlockPos() : this.relativePos;
    }
}

/*
 * Replays a player using an item on a block. The stored stack is copied into the player's chosen
 * hand, then used on the recorded hit as if that item were clicked there.
 */
package braridor.bbs_mod.actions.types.item;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.mc.ValueBlockHitResult;
import braridor.bbs_mod.settings.values.mc.ValueItemStack;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

public class UseBlockItemActionClip extends ActionClip
{
    public final ValueBlockHitResult hit = new ValueBlockHitResult("hit");
    public final ValueItemStack itemStack = new ValueItemStack("item_stack");
    /** true: Haupthand, false: Zweithand. */
    public final ValueBoolean hand = new ValueBoolean("hand", true);

    public UseBlockItemActionClip()
    {
        this.add(this.hit);
        this.add(this.itemStack);
        this.add(this.hand);
    }

    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        InteractionHand hand = this.hand.get() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // The copy is what gets used up. Placing the last block of a one-item stack empties only
        // the copy, so the next play places it again.
        ItemStack stack = this.itemStack.get().copy();

        // Item code can read the player's hand, so the stack goes there first. This replaces
        // whatever the shared player held, and later clips see it.
        player.setItemInHand(hand, stack);
        // The context takes its level, block, face and click point from the recorded hit.
        stack.useOn(new UseOnContext(player, hand, this.hit.getHitResult()));
    }

    @Override
    protected Clip create()
    {
        return new UseBlockItemActionClip();
    }
}

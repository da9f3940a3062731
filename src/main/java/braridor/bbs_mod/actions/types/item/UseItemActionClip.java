/*
 * Replays a player using an item in the air: a copy of the stored stack is put in the chosen hand
 * and its use is run in the player's level.
 */
package braridor.bbs_mod.actions.types.item;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.mc.ValueItemStack;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class UseItemActionClip extends ActionClip
{
    public final ValueItemStack itemStack = new ValueItemStack("item_stack");
    /** true: Haupthand, false: Zweithand. */
    public final ValueBoolean hand = new ValueBoolean("hand", true);

    public UseItemActionClip()
    {
        this.add(this.itemStack);
        this.add(this.hand);
    }

    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        InteractionHand hand = this.hand.get() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        // Using the item may shrink or change the stack, so only the copy is touched and the
        // clip's stored stack stays whole.
        ItemStack stack = this.itemStack.get().copy();

        // Left in the hand after use, so later clips on the same shared player see this stack.
        player.setItemInHand(hand, stack);
        // The use result is ignored.
        stack.use(player.level(), player, hand);
    }

    @Override
    protected Clip create()
    {
        return new UseItemActionClip();
    }
}

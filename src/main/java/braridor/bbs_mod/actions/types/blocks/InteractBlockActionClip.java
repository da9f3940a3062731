/*
 * Replays a right-click on a block: the player uses whatever it holds in the chosen hand on the
 * recorded hit, through the server's game-mode handling.
 */
package braridor.bbs_mod.actions.types.blocks;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.mc.ValueBlockHitResult;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;

public class InteractBlockActionClip extends ActionClip
{
    /**
     * The recorded block hit: block, face and point that were clicked.
     */
    public final ValueBlockHitResult hit = new ValueBlockHitResult("hit");
    /** true: Haupthand, false: Zweithand. */
    public final ValueBoolean hand = new ValueBoolean("hand", true);

    public InteractBlockActionClip()
    {
        this.add(this.hit);
        this.add(this.hand);
    }

    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        InteractionHand hand = this.hand.get() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;

        // This clip puts no item in the hand. The stack is whatever the shared player holds, for
        // example one left there by an earlier item clip of any replay.
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(hand), hand, this.hit.getHitResult());
    }

    @Override
    protected Clip create()
    {
        return new InteractBlockActionClip();
    }
}

/*
 * Replays a player mining a block: on its tick it either sets the block's crack stage or breaks
 * the block outright. It works on fixed world coordinates, so the player's position doesn't change
 * which block is hit.
 */
package braridor.bbs_mod.actions.types.blocks;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public class BreakBlockActionClip extends ActionClip
{
    public final ValueInt x = new ValueInt("x", 0);
    public final ValueInt y = new ValueInt("y", 0);
    public final ValueInt z = new ValueInt("z", 0);
    /**
     * Crack stage written on this tick; see applyAction for what each range does.
     */
    public final ValueInt progress = new ValueInt("progress", 0);

    public BreakBlockActionClip()
    {
        this.add(this.x);
        this.add(this.y);
        this.add(this.z);
        this.add(this.progress);
    }

    /** Stages 0-9 show the block's cracks, 10 and more break it, other values take the cracks away. */
    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        BlockPos pos = new BlockPos(this.x.get(), this.y.get(), this.z.get());

        // Breaking passes true, so the block drops its items, and names the player as the one who
        // broke it.
        if (this.progress.get() >= 10)
        {
            player.level().destroyBlock(pos, true, player);
        }
        else
        {
            // Cracks are keyed by the player's id. ActionPlayer uses one player for all replays,
            // so cracks from different replays share that id.
            player.level().destroyBlockProgress(player.getId(), pos, this.progress.get());
        }
    }

    @Override
    protected Clip create()
    {
        return new BreakBlockActionClip();
    }
}

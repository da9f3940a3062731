/*
 * Sets one world block to a stored block state on the clip's tick, at fixed coordinates. It
 * ignores the player's position and inventory.
 */
package braridor.bbs_mod.actions.types.blocks;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.mc.ValueBlockState;
import braridor.bbs_mod.settings.values.numeric.ValueInt;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public class PlaceBlockActionClip extends ActionClip
{
    public final ValueInt x = new ValueInt("x", 0);
    public final ValueInt y = new ValueInt("y", 0);
    public final ValueInt z = new ValueInt("z", 0);
    /**
     * Block state to place; may be null, and then the clip does nothing.
     */
    public final ValueBlockState state = new ValueBlockState("state");

    public PlaceBlockActionClip()
    {
        this.add(this.x);
        this.add(this.y);
        this.add(this.z);
        this.add(this.state);
    }

    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        /* a clip without a block places nothing */
        if (this.state.get() != null)
        {
            // Replaces whatever is at the position without drops or placement checks. Flags 3
            // update neighbours and send the change to clients.
            player.level().setBlock(new BlockPos(this.x.get(), this.y.get(), this.z.get()), this.state.get(), 3);
        }
    }

    @Override
    protected Clip create()
    {
        return new PlaceBlockActionClip();
    }
}

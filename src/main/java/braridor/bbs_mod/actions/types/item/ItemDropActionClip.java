/*
 * Spawns a dropped item on its tick at a stored world position with a stored velocity. It doesn't
 * depend on where the player stands, so a replay drops the same item in the same spot each time.
 */
package braridor.bbs_mod.actions.types.item;

import braridor.bbs_mod.actions.types.ActionClip;
import braridor.bbs_mod.film.Film;
import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.settings.values.mc.ValueItemStack;
import braridor.bbs_mod.settings.values.numeric.ValueDouble;
import braridor.bbs_mod.settings.values.numeric.ValueFloat;
import braridor.bbs_mod.utils.clips.Clip;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;

public class ItemDropActionClip extends ActionClip
{
    /**
     * World coordinates of the spawned item, not offsets from the replay.
     */
    public final ValueDouble posX = new ValueDouble("pos_x", 0D);
    public final ValueDouble posY = new ValueDouble("pos_y", 0D);
    public final ValueDouble posZ = new ValueDouble("pos_z", 0D);
    /**
     * Velocity in blocks per tick, applied once at spawn; gravity and drag take over afterwards.
     */
    public final ValueFloat velocityX = new ValueFloat("velocity_x", 0F);
    public final ValueFloat velocityY = new ValueFloat("velocity_y", 0F);
    public final ValueFloat velocityZ = new ValueFloat("velocity_z", 0F);
    /**
     * Stack held by the clip; it is never handed to the world itself.
     */
    public final ValueItemStack itemStack = new ValueItemStack("item_stack");

    public ItemDropActionClip()
    {
        this.add(this.posX);
        this.add(this.posY);
        this.add(this.posZ);
        this.add(this.velocityX);
        this.add(this.velocityY);
        this.add(this.velocityZ);
        this.add(this.itemStack);
    }

    @Override
    protected void applyAction(ServerPlayer player, Film film, Replay replay, int tick)
    {
        // Copying keeps the clip's stack unchanged when the item is picked up or merged. Playing
        // the film twice spawns two separate items of the same stack.
        ItemEntity item = new ItemEntity(player.level(), this.posX.get(), this.posY.get(), this.posZ.get(), this.itemStack.get().copy());

        // Replaces the random motion that this item entity constructor gives, so the flight
        // matches the recording.
        item.setDeltaMovement(this.velocityX.get(), this.velocityY.get(), this.velocityZ.get());
        player.level().addFreshEntity(item);
    }

    @Override
    protected Clip create()
    {
        return new ItemDropActionClip();
    }
}

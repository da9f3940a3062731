/*
 * Stores a block hit as eight child values, so the hit is saved and loaded field by field like any
 * value group. setHitResult splits a hit into these fields, and getHitResult builds a new hit from
 * their current contents.
 */
package braridor.bbs_mod.settings.values.mc;

import braridor.bbs_mod.settings.values.core.ValueGroup;
import braridor.bbs_mod.settings.values.numeric.ValueBoolean;
import braridor.bbs_mod.settings.values.numeric.ValueDouble;
import braridor.bbs_mod.settings.values.numeric.ValueInt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Getroffener Block: Position, Trefferpunkt, Seite und ob der Treffer im Block liegt.
 */
public class ValueBlockHitResult extends ValueGroup
{
    public final ValueInt x = new ValueInt("x", 0);
    public final ValueInt y = new ValueInt("y", 0);
    public final ValueInt z = new ValueInt("z", 0);
    public final ValueDouble hitX = new ValueDouble("hit_x", 0D);
    public final ValueDouble hitY = new ValueDouble("hit_y", 0D);
    public final ValueDouble hitZ = new ValueDouble("hit_z", 0D);
    /**
     * Holds the ordinal of the hit side's Direction.
     */
    public final ValueInt direction = new ValueInt("direction", 0);
    public final ValueBoolean inside = new ValueBoolean("inside");

    public ValueBlockHitResult(String id)
    {
        super(id);

        // The order of these calls sets the order of the group's children.
        this.add(this.x);
        this.add(this.y);
        this.add(this.z);
        this.add(this.hitX);
        this.add(this.hitY);
        this.add(this.hitZ);
        this.add(this.direction);
        this.add(this.inside);
    }

    public void setHitResult(UseOnContext context)
    {
        // Stores the block hit carried by the use context.
        this.setHitResult(context.getHitResult());
    }

    public void setHitResult(BlockHitResult result)
    {
        BlockPos pos = result.getBlockPos();
        Vec3 hit = result.getLocation();

        this.x.set(pos.getX());
        this.y.set(pos.getY());
        this.z.set(pos.getZ());
        this.hitX.set(hit.x);
        this.hitY.set(hit.y);
        this.hitZ.set(hit.z);
        // Stored as an ordinal so it fits an int value; getHitResult maps it back by indexing
        // Direction.values().
        this.direction.set(result.getDirection().ordinal());
        this.inside.set(result.isInside());
    }

    /** The stored hit. */
    public BlockHitResult getHitResult()
    {
        Vec3 hit = new Vec3(this.hitX.get(), this.hitY.get(), this.hitZ.get());

        // direction must hold an ordinal that Direction.values() has, or the array lookup throws;
        // the block position and hit point come back exactly as stored.
        return new BlockHitResult(hit, Direction.values()[this.direction.get()], new BlockPos(this.x.get(), this.y.get(), this.z.get()), this.inside.get());
    }
}

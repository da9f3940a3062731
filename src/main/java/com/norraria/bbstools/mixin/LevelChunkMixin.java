/*
 * Wraps LevelChunk.setBlockState. Before the change it captures the replaced block entity data
 * through BlockAufzeichnungLogik.ersetztesBlockObjekt; after it, it hands the position, what
 * setBlockState returned and that data to blockGeaendert.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.BlockAufzeichnungLogik;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports each block change of a server chunk, with the replaced block entity, to the recordings. */
@Mixin(LevelChunk.class)
public class LevelChunkMixin
{
    @Unique
    private CompoundTag bbstools$ersetztesObjekt;

    /**
     * A stack for nested calls, since a block change can set further blocks in the same chunk
     * while the outer call is still running. Example: A saves objA; nested B pushes objA and saves
     * objB; B reports objB and pops objA; then A reports objA.
     */
    @Unique
    private final List<CompoundTag> bbstools$aeussereObjekte = new ArrayList<>();

    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void bbstools$vorher(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir)
    {
        // Pushed even when null, so every RETURN has an entry to pop.
        this.bbstools$aeussereObjekte.add(this.bbstools$ersetztesObjekt);
        this.bbstools$ersetztesObjekt = BlockAufzeichnungLogik.ersetztesBlockObjekt(this, pos);
    }

    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void bbstools$geaendert(BlockPos pos, BlockState state, int flags, CallbackInfoReturnable<BlockState> cir)
    {
        BlockAufzeichnungLogik.blockGeaendert(this, pos, cir.getReturnValue(), this.bbstools$ersetztesObjekt);
        this.bbstools$ersetztesObjekt = this.bbstools$aeussereObjekte.remove(this.bbstools$aeussereObjekte.size() - 1);
    }
}

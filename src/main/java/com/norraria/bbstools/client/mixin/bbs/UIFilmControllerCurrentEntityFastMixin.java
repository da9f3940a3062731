/*
 * Replaces the List.indexOf call in getCurrentReplayIndex with a five-argument bridge handle. The
 * handle gets the list, the searched replay, and the needle, index and size from the previous
 * lookup. The real indexOf is used when the handle is null or throws. Each lookup overwrites the
 * three fields, so every call sees the state left by the call before. A second handle receives
 * whatever getCurrentEntity returns. Both handles are static and re-fetched on a new frame stamp,
 * while the last-lookup fields belong to each controller.
 */
package com.norraria.bbstools.client.mixin.bbs;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.perf.BBSPerfConfig;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.List;

import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.ui.film.controller.UIFilmController;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes the replay index lookup in UIFilmController.getCurrentReplayIndex()
 * through the bridge logic, passing along the previous lookup, and publishes
 * the entity returned by getCurrentEntity().
 */
@Mixin(value = UIFilmController.class, remap = false)
public abstract class UIFilmControllerCurrentEntityFastMixin
{
    // Result of the previous index lookup
    @Unique
    private volatile Object bbstools$lastReplay = null;

    /**
     * -1 before the first lookup; it is also what indexOf gives for a missing element, so a stored
     * -1 can mean either case.
     */
    @Unique
    private volatile int bbstools$lastIndex = -1;

    /**
     * List size recorded at the previous lookup, -1 before the first.
     */
    @Unique
    private volatile int bbstools$lastSize = -1;

    // Bridge handles are re-resolved whenever the render frame stamp changes
    @Unique private static long bbstools$griffFrameStamp = Long.MIN_VALUE;

    @Unique private static java.lang.invoke.MethodHandle bbstools$resolveGriff;
    @Unique private static java.lang.invoke.MethodHandle bbstools$publishGriff;

    /**
     * With require = 0 the mixin still applies when no indexOf call matches, and
     * getCurrentReplayIndex then runs unchanged. Expect = 1 is the count checked when injection
     * checks are enabled.
     */
    @WrapOperation(
           method = "getCurrentReplayIndex",
           at = @At(value = "INVOKE", target = "Ljava/util/List;indexOf(Ljava/lang/Object;)I"),
           require = 0, expect = 1, remap = false
    )
    private int bbstools$fastCurrentIndex(List replays, Object needle, Operation<Integer> original)
    {
        bbstools$refreshGriffe();

        // The previous-lookup fields are read inside this call before they are overwritten below.
        int idx = bbstools$callResolve(replays, needle, original);

        // Remember this lookup for the next call
        bbstools$lastReplay = needle;
        // Recorded whether the result came from the handle or the fallback, and also when idx is
        // -1.
        bbstools$lastIndex = idx;
        bbstools$lastSize = replays.size();

        return idx;
    }

    @Inject(
           method = "getCurrentEntity",
           at = @At("RETURN"),
           remap = false
    )
    private void bbstools$publishCurrentEntity(CallbackInfoReturnable<IEntity> cir)
    {
        bbstools$refreshGriffe();

        // The handle receives null when getCurrentEntity returned null; the method's return value
        // itself is not changed.
        bbstools$callPublish(cir.getReturnValue());
    }

    // Falls back to the original indexOf when the handle is missing or fails
    @Unique
    private int bbstools$callResolve(List replays, Object needle, Operation<Integer> original)
    {
        try
        {
            if (bbstools$resolveGriff != null)
            {
                // Argument order is list, needle, previous needle, previous index, previous size,
                // matching the 5 given to griff. A result that fails the int cast throws and lands
                // in the fallback below.
                return (int) bbstools$resolveGriff.invoke(replays, needle, bbstools$lastReplay, bbstools$lastIndex, bbstools$lastSize);
            }
        }
        catch (Throwable t) {}

        // Reached when the handle is null or its call threw.
        return original.call(replays, needle);
    }

    @Unique
    private static void bbstools$callPublish(Object resolvedEntity)
    {
        try
        {
            if (bbstools$publishGriff != null)
            {
                bbstools$publishGriff.invoke(resolvedEntity);
            }
        }
        catch (Throwable t) {}
    }

    @Unique
    private static void bbstools$refreshGriffe()
    {
        long stamp = BBSPerfConfig.bbsRenderHeadNs;

        if (stamp != bbstools$griffFrameStamp)
        {
            bbstools$griffFrameStamp = stamp;
            // The counts match the invoke calls: 5 arguments for resolveIndex and 1 for
            // publishCurrentEntity.
            bbstools$resolveGriff = MixinBruecke.griff("UIFilmControllerCurrentEntityFastLogik", "resolveIndex", 5);
            bbstools$publishGriff = MixinBruecke.griff("UIFilmControllerCurrentEntityFastLogik", "publishCurrentEntity", 1);
        }
    }
}

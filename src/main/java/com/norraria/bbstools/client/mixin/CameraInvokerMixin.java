package com.norraria.bbstools.client.mixin;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker accessors for the {@code setPosition(double, double, double)} and
 * {@code setRotation(float, float)} methods on
 * {@link net.minecraft.client.Camera}.
 */
@Mixin(Camera.class)
public interface CameraInvokerMixin
{
    /**
     * Cast a Camera to this interface to call its non-public setters.
     */
    @Invoker("setPosition")
    void bbsRenewed$setPos(double x, double y, double z);

    @Invoker("setRotation")
    void bbsRenewed$setRotation(float yaw, float pitch);
}

/*
 * Hands each typed chat command, with the player of this connection, to
 * SpielerAktionenLogik.befehlGetippt before the vanilla handler runs.
 */
package com.norraria.bbstools.mixin;

import com.norraria.bbstools.kernel.logik.SpielerAktionenLogik;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the commands a player types. */
@Mixin(ServerGamePacketListenerImpl.class)
public class ServerGamePacketListenerImplMixin
{
    /**
     * Shadows the listener's own player field, so the hook can pass on who sent the command.
     */
    @Shadow
    public ServerPlayer player;

    @Inject(method = "handleChatCommand", at = @At("HEAD"))
    private void bbstools$befehl(String command, CallbackInfo ci)
    {
        SpielerAktionenLogik.befehlGetippt(this.player, command);
    }
}

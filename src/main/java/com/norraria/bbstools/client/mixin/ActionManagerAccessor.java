/*
 * Lets other code read ActionManager's field named players, a list of ActionPlayer, by casting the
 * manager to this interface.
 */
package com.norraria.bbstools.client.mixin;

import java.util.List;

import braridor.bbs_mod.actions.ActionManager;
import braridor.bbs_mod.actions.ActionPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the films {@link ActionManager} plays.
 */
@Mixin(ActionManager.class)
public interface ActionManagerAccessor
{
    @Accessor("players")
    List<ActionPlayer> bbstools$getPlayers();
}

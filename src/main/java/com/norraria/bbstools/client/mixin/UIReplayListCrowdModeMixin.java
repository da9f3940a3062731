package com.norraria.bbstools.client.mixin;

import com.norraria.bbstools.client.blender.MixinBruecke;

import java.util.List;
import java.util.function.Consumer;

import braridor.bbs_mod.film.replays.Replay;
import braridor.bbs_mod.ui.film.replays.UIReplayList;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.input.list.UIList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Crowd-Mode-Zeilen in der Replay-Liste: die Logik zählt jede Replay-Zeile nach Typ und bricht
 * ihr Vanilla-Rendern ab; über die Liste zeichnet sie danach die Übersicht der gezählten Zeilen.
 */
@Mixin(UIReplayList.class)
public abstract class UIReplayListCrowdModeMixin extends UIList<Replay>
{
    protected UIReplayListCrowdModeMixin(Consumer<List<Replay>> ziel)
    {
        // This constructor only satisfies the compiler for extends UIList<Replay>. Mixin merges
        // the class into UIReplayList and never runs it.
        super(ziel);
    }

    /**
     * The list's drawing between the start of the frame's count and the overview strip of the
     * counted rows.
     */
    @Override
    public void render(UIContext context)
    {
        MixinBruecke.rufe("UiReplayListCrowdModeLogik", "crowdModeBeginFrame");
        super.render(context);
        MixinBruecke.rufe("UiReplayListCrowdModeLogik", "crowdModeDrawStrip", this, context);
    }

    /**
     * Injected at HEAD of renderElementPart; cancels the vanilla row rendering when the
     * logic has counted this replay's row into the overview.
     */
    @Inject(method = "renderElementPart", at = @At("HEAD"), cancellable = true)
    private void bbstools$crowdModeAggregateRow(UIContext context, Replay element, int i, int x, int y,
                                                boolean hover, boolean selected, CallbackInfo ci)
    {
        // Every row is a replay; a null row renders unchanged
        if (element != null
            && MixinBruecke.rufeUndAbbrechen("UiReplayListCrowdModeLogik", "crowdModeAggregateRow",
                (Object) element))
        {
            // Cancels only when the bridge says so. A null element or a false answer leaves
            // vanilla rendering untouched.
            ci.cancel();
        }
    }
}

/*
 * Passes window input to BBS: vertical scroll for its own window, the key action before key
 * handling, and the full key event afterwards.
 */
package com.norraria.blendertransform;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.graphics.window.Window;

import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class EingabeDurchreichenLogik
{
    private EingabeDurchreichenLogik()
    {}

    public static void scrollen(long fenster, double senkrecht)
    {
        // Scroll events from other windows are ignored.
        if (fenster == Window.getWindow())
        {
            // The cast truncates toward zero. For example, 1.7 becomes 1 and -0.5 becomes 0, so
            // scroll steps smaller than one are lost.
            Window.setVerticalScroll((int) senkrecht);
        }
    }

    public static void tasteBeginn(int aktion)
    {
        // Stores the action so that later rendering code can read it during this key event.
        BBSRendering.lastAction = aktion;
    }

    public static void tasteEnde(long fenster, KeyEvent ereignis, int aktion, CallbackInfo info)
    {
        BBSModClient.onEndKey(fenster, ereignis.key(), ereignis.scancode(),
            aktion, ereignis.modifiers(), info);
    }
}

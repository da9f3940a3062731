/*
 * The test starts the dashboard to get its NanoVG context and opens a 64×64 frame. It asks the
 * icon loader for each name with the same fixed arguments, failing with that name on the first
 * icon that does not load.
 */
package com.selladex.nano;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import braridor.bbs_mod.ui.Bedienung;

import org.junit.jupiter.api.Test;
import org.lwjgl.nanovg.NanoVG;

/** The kit's icon images load from the assets in the dashboard's NanoVG context. */
class NanoBilderTest
{
    @Test
    void theIconsTheBarsAskForLoad()
    {
        Bedienung.dashboard();
        long vg = NanoKontext.holen();

        NanoVG.nvgBeginFrame(vg, 64, 64, 1F);

        try
        {
            for (String name : List.of("control", "fly", "teleport", "persp", "onion", "path", "rec", "camera", "film",
                "morph", "kamera", "menu", "plus", "schleife", "stift", "suche", "trichter", "voll", "zahnrad"))
            {
                assertTrue(NanoBilder.symbol(vg, name, 32, 32, 22, 1F), name);
            }
        }
        finally
        {
            // The frame is cancelled rather than ended, and in finally, so a failed assertion
            // never leaves it open.
            NanoVG.nvgCancelFrame(vg);
        }
    }
}

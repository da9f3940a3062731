/*
 * Helpers for editor preview: switching LOD off for a while, replacing the gamma option with the
 * BBS brightness, and mirroring key combos into overrides.
 */
package com.norraria.blendertransform;

import com.norraria.bbstools.client.keybinds.KeybindOverrides;
import com.norraria.bbstools.perf.BBSPerfConfig;

import braridor.bbs_mod.client.BBSRendering;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;

public final class EditorVorschauLogik
{
    private EditorVorschauLogik()
    {}

    /**
     * Returns the previous LOD setting, which is to be passed back to lodZurueck once the preview
     * is done.
     */
    public static Boolean lodAus()
    {
        boolean vorher = BBSPerfConfig.ENABLE_LOD;

        BBSPerfConfig.ENABLE_LOD = false;

        return vorher;
    }

    public static void lodZurueck(boolean vorher)
    {
        BBSPerfConfig.ENABLE_LOD = vorher;
    }

    public static Double helligkeit(Object option)
    {
        Minecraft mc = Minecraft.getInstance();

        // The check is by identity, so only the gamma option instance is replaced. Null tells the
        // caller to keep the option's own value.
        if (mc.options != null && option instanceof OptionInstance<?>
            && option == mc.options.gamma())
        {
            return BBSRendering.getBrightness();
        }

        return null;
    }

    /**
     * Anything that is not a KeyCombo is ignored.
     */
    public static void kuerzelSpiegeln(Object kombination)
    {
        if (kombination instanceof KeyCombo kombi)
        {
            KeybindOverrides.register(kombi);
        }
    }
}

package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.keybinds.KeybindOverrides;
import com.norraria.bbstools.client.keybinds.UIKeybindEditor;
import com.norraria.bbstools.client.mixin.UIBaseMenuAccessor;
import com.norraria.bbstools.client.ui.theme.BBSToolsTransparency;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Handler bodies that wait on small core members, called as their mixins call them. */
class KernHandlerTest
{
    @AfterEach
    void zuruecksetzen()
    {
        BBSToolsTransparency.PANEL_BG_ALPHA = 1F;
    }

    @Test
    void panelHintergrundWirdDurchsichtig()
    {
        assertEquals(0xFF202020, MixinBruecke.rufe("FarbFilterLogik", "hintergrundAlpha", 0xFF202020));

        BBSToolsTransparency.PANEL_BG_ALPHA = 0.5F;

        // Dark grey boxes are backgrounds; coloured ones keep their alpha.
        assertEquals(0x80202020, MixinBruecke.rufe("FarbFilterLogik", "hintergrundAlpha", 0xFF202020));
        assertEquals(0xFF4D9CFF, MixinBruecke.rufe("FarbFilterLogik", "hintergrundAlpha", 0xFF4D9CFF));
    }

    @Test
    void neuesKuerzelKommtInDenKeybindEditor()
    {
        KeyCombo kombi = new KeyCombo("d3.spiegel", IKey.constant("Spiegel"), 75);

        MixinBruecke.rufe("EditorVorschauLogik", "kuerzelSpiegeln", kombi);

        assertSame(kombi, KeybindOverrides.all().get("d3.spiegel"));
    }

    @Test
    void umschaltF9OeffnetDenKeybindEditor()
    {
        Bedienung.dashboard();

        // A menu as UIBaseMenuKeybindMixin leaves it: built, its root reachable through the accessor.
        Menue menue = new Menue();

        MixinBruecke.rufe("UIBaseMenuKeybindLogik", "wireKeybindEditor", menue);
        Minecraft.getInstance().gui.setScreen(new UIScreen(menue));

        try
        {
            Main.input("key shift+F9");

            UIKeybindEditor editor = menue.overlay.getChildren(UIKeybindEditor.class).get(0);

            assertEquals(40, editor.area.x);
            assertTrue(editor.area.w > 0);
        }
        finally
        {
            Minecraft.getInstance().gui.setScreen(null);
        }
    }

    private static class Menue extends UIBaseMenu implements UIBaseMenuAccessor
    {
        @Override
        public UIRootElement bbstools$getRoot()
        {
            return this.getRoot();
        }
    }
}

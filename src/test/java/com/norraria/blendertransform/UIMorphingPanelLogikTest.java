/*
 * The test builds a morphing panel subclass that runs the click-to-morph handler at the end of its
 * constructor and exposes setForm through the invoker interface. It then swaps in a test player,
 * leaves one form in the palette and clicks it. The assertion checks that the player's morph now
 * holds that same form. The player and the dashboard's current panel are shared game state, so
 * teardown restores both.
 */
package com.norraria.blendertransform;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.norraria.bbstools.client.blender.MixinBruecke;
import com.norraria.bbstools.client.mixin.UIMorphingPanelSetFormInvoker;

import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.LabelForm;
import braridor.bbs_mod.ui.Bedienung;
import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.morphing.UIMorphingPanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A pick in the morphing panel's palette morphs the player, with the panel's mixins as the loader applies them. */
class UIMorphingPanelLogikTest
{
    /** The panel as the loader makes it: its setForm reachable through the invoker. */
    static class Angewandt extends UIMorphingPanel implements UIMorphingPanelSetFormInvoker
    {
        Angewandt(UIDashboard dashboard)
        {
            super(dashboard);
            // UIMorphingPanelMixin, at the end of the constructor.
            MixinBruecke.rufe("UIMorphingPanelLogik", "klickZumMorphen", this);
        }

        @Override
        public void bbstools$invokeSetForm(Form form)
        {
            // Forwards to the panel's own setForm, the route open to code that sees the panel only
            // through the invoker type.
            this.setForm(form);
        }
    }

    UIDashboard dashboard = Bedienung.dashboard();
    /**
     * Captured when the test instance is created, before any test replaces the player.
     */
    LocalPlayer vorher = Minecraft.getInstance().player;

    @AfterEach
    void zuruecksetzen()
    {
        Minecraft.getInstance().player = this.vorher;
        this.dashboard.panels.setPanel(this.dashboard.getPanel(UIFilmPanel.class));
    }

    @Test
    void paletteMorphtDenSpieler()
    {
        MorphLogikTest.Spieler spieler = new MorphLogikTest.Spieler(Minecraft.getInstance());
        Angewandt panel = new Angewandt(this.dashboard);
        LabelForm form = new LabelForm();

        Minecraft.getInstance().player = spieler;
        // Clearing the palette first makes the form its only entry, so a click 5 pixels inside the
        // list's corner lands on it.
        panel.palette.list.clear();
        panel.palette.list.add(form);
        this.dashboard.panels.setPanel(panel);
        // One tick passes after the panel is shown, before the click reads the list's area.
        Main.input("tick 1");
        Bedienung.klick(panel.palette.list.area.x + 5, panel.palette.list.area.y + 5);

        assertSame(form, spieler.morph.getForm());
    }
}

package braridor.bbs_mod.ui.dashboard;

import com.norraria.bbstools.client.ui.settings.UIBBSToolsSettingsOverlay;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.camera.FlightCamera;
import braridor.bbs_mod.events.register.RegisterDashboardPanelsEvent;
import braridor.bbs_mod.l10n.L10n;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.dashboard.panels.UIDashboardPanel;
import braridor.bbs_mod.ui.dashboard.panels.UIDashboardPanels;
import braridor.bbs_mod.ui.dashboard.panels.UIStatusleisteNano;
import braridor.bbs_mod.ui.dashboard.panels.UITopbarNano;
import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.morphing.UIMorphingPanel;
import braridor.bbs_mod.ui.utils.befehle.UIBefehlsPalette;
import braridor.bbs_mod.ui.utils.keys.KeyCombo;

import org.lwjgl.glfw.GLFW;

/**
 * The editor's main menu: the top bar (menus and a tab per panel), the panel shown below it and
 * the status bar at the bottom. F3 opens the command palette.
 */
public class UIDashboard extends UIBaseMenu
{
    public static final int TOPBAR_HEIGHT = 24;
    public static final int STATUSBAR_HEIGHT = 18;

    public static final KeyCombo COMMAND_PALETTE = new KeyCombo("command_palette", L10n.lang("bbs.ui.keys.command_palette"), GLFW.GLFW_KEY_F3);

    public final UIDashboardPanels panels;
    public final UITopbarNano topbar;
    public final UIStatusleisteNano statusbar;
    /** The flying camera of the panels (the film panel's flight). */
    public final FlightCamera orbit = new FlightCamera();

    public UIDashboard()
    {
        this.panels = new UIDashboardPanels();
        this.topbar = new UITopbarNano(this.panels);
        this.statusbar = new UIStatusleisteNano();

        this.panels.relative(this.main).y(TOPBAR_HEIGHT).w(1F).h(1F, -(TOPBAR_HEIGHT + STATUSBAR_HEIGHT));
        this.topbar.relative(this.main).w(1F).h(TOPBAR_HEIGHT);
        this.statusbar.relative(this.main).y(1F, -STATUSBAR_HEIGHT).w(1F).h(STATUSBAR_HEIGHT);
        this.main.add(this.panels, this.topbar, this.statusbar);

        this.main.keys().register(COMMAND_PALETTE, () -> UIBefehlsPalette.oeffnen(this.context));

        this.registerPanels();
    }

    /**
     * Registers the editor's panels, lets add-ons add theirs ({@link RegisterDashboardPanelsEvent}),
     * hands the names to the top bar and shows the first panel.
     */
    protected void registerPanels()
    {
        this.panels.registerPanel(new UIFilmPanel(this), IKey.raw("Films"));
        this.panels.registerPanel(new UIMorphingPanel(this), IKey.raw("Morphing"));

        BBSMod.events.post(new RegisterDashboardPanelsEvent(this));

        this.topbar.namenLaden(this.panels.getNames());

        if (!this.panels.panels.isEmpty())
        {
            this.panels.setPanel(this.panels.panels.get(0));
        }
    }

    public UIDashboardPanels getPanels()
    {
        return this.panels;
    }

    /** The first registered panel of the class, or null. */
    public <T> T getPanel(Class<T> clazz)
    {
        for (UIDashboardPanel panel : this.panels.panels)
        {
            if (clazz.isInstance(panel))
            {
                return clazz.cast(panel);
            }
        }

        return null;
    }

    /** Opens the settings overlay (the companion's) on the menu on screen. */
    public void oeffneEinstellungen()
    {
        UIBBSToolsSettingsOverlay.open();
    }

    @Override
    public void onClose()
    {
        super.onClose();

        if (this.panels.panel != null)
        {
            this.panels.panel.disappear();
        }
    }

    @Override
    public void update()
    {
        if (this.panels.panel != null)
        {
            this.panels.panel.update();
        }
    }
}

package braridor.bbs_mod.ui.dashboard.panels;

import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * The dashboard's pages in the order of registration; {@link #panel} is the one shown, filling
 * this element.
 */
public class UIDashboardPanels extends UIElement
{
    public final List<UIDashboardPanel> panels = new ArrayList<>();
    private final List<IKey> titles = new ArrayList<>();

    /** The panel shown, or null before the first {@link #setPanel}. */
    public UIDashboardPanel panel;

    /** Adds the panel under the title (the top bar shows and orders the panels by it). */
    public void registerPanel(UIDashboardPanel panel, IKey title)
    {
        this.panels.add(panel);
        this.titles.add(title);
    }

    /** The titles of the panels, in the order of {@link #panels}. */
    public List<String> getNames()
    {
        List<String> names = new ArrayList<>();

        for (IKey title : this.titles)
        {
            names.add(title.get());
        }

        return names;
    }

    /** Shows the panel in place of the current one; the same panel again changes nothing. */
    public void setPanel(UIDashboardPanel panel)
    {
        if (panel == this.panel)
        {
            return;
        }

        UIDashboardPanel previous = this.panel;

        if (previous != null)
        {
            previous.disappear();
            previous.removeFromParent();
        }

        this.panel = panel;

        if (panel != null)
        {
            panel.resetFlex().full(this);
            this.add(panel);
            panel.resize();
        }
    }
}

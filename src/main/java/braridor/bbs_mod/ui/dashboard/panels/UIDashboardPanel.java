package braridor.bbs_mod.ui.dashboard.panels;

import braridor.bbs_mod.ui.dashboard.UIDashboard;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * A page of the dashboard. Only the current panel is in the tree: it hears {@link #disappear()}
 * when another panel takes its place or the dashboard closes, and {@link #update()} once per
 * client tick while it is shown.
 */
public class UIDashboardPanel extends UIElement
{
    public final UIDashboard dashboard;

    public UIDashboardPanel(UIDashboard dashboard)
    {
        this.dashboard = dashboard;
    }

    public void disappear()
    {}

    public void update()
    {}
}

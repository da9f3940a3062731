package braridor.bbs_mod.events.register;

import braridor.bbs_mod.ui.dashboard.UIDashboard;

/**
 * Posted on {@link braridor.bbs_mod.BBSMod#events} while the dashboard is created, after its own
 * panels are registered, so add-ons can register theirs through {@code dashboard.getPanels()}.
 */
public class RegisterDashboardPanelsEvent
{
    public final UIDashboard dashboard;

    public RegisterDashboardPanelsEvent(UIDashboard dashboard)
    {
        this.dashboard = dashboard;
    }
}

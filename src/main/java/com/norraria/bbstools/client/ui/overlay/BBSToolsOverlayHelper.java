package com.norraria.bbstools.client.ui.overlay;

import java.util.List;

import braridor.bbs_mod.ui.framework.UIBaseMenu;
import braridor.bbs_mod.ui.framework.UIScreen;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlay;
import braridor.bbs_mod.ui.framework.elements.overlay.UIOverlayPanel;

/**
 * Opens the companion's overlay panels in the editor menu that is on screen, at most one per
 * panel class.
 */
public final class BBSToolsOverlayHelper
{
    private BBSToolsOverlayHelper()
    {}

    /**
     * Shows the panel width pixels wide and heightFraction of the screen tall, centred. When a
     * panel of the same class is already open, that one is brought to the front instead and the
     * given panel is dropped. Without an editor screen nothing opens.
     *
     * @return the panel on screen, or null when no editor screen is open
     */
    public static UIOverlayPanel open(UIOverlayPanel panel, int width, float heightFraction)
    {
        UIBaseMenu menu = UIScreen.getCurrentMenu();

        if (menu == null || panel == null)
        {
            return null;
        }

        UIOverlayPanel opened = getOpened(menu, panel.getClass());

        if (opened != null)
        {
            UIElement overlay = opened.getParent();

            if (overlay instanceof UIOverlay && overlay.getParent() == menu.overlay)
            {
                /* Children added last are drawn on top and get input first */
                menu.overlay.add(overlay);
            }

            return opened;
        }

        UIOverlay.addOverlay(menu.context, panel, width, heightFraction);

        return panel;
    }

    /** The open overlay panel of exactly that class in the editor menu on screen, or null. */
    public static <T> T getOpened(Class<T> clazz)
    {
        UIBaseMenu menu = UIScreen.getCurrentMenu();

        return menu == null ? null : getOpened(menu, clazz);
    }

    private static <T> T getOpened(UIBaseMenu menu, Class<T> clazz)
    {
        List<UIOverlay> overlays = menu.overlay.getChildren(UIOverlay.class);

        for (UIOverlay overlay : overlays)
        {
            UIOverlayPanel panel = overlay.getPanel();

            if (panel != null && panel.getClass() == clazz)
            {
                return clazz.cast(panel);
            }
        }

        return null;
    }
}

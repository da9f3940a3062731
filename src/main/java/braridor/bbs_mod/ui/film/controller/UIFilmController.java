package braridor.bbs_mod.ui.film.controller;

import braridor.bbs_mod.ui.film.UIFilmPanel;
import braridor.bbs_mod.ui.framework.elements.UIElement;

/**
 * The controller of the film panel's viewport: from which point of view the film is watched
 * (0 camera, 1 free, 2 orbit, 3 first person, 4 third person back, 5 third person front) and
 * whether the user controls the actor of the picked replay.
 */
public class UIFilmController extends UIElement
{
    public final UIFilmPanel panel;

    private int pov;
    private boolean controlling;

    public UIFilmController(UIFilmPanel panel)
    {
        this.panel = panel;
    }

    public int getPovMode()
    {
        return this.pov;
    }

    public void setPov(int pov)
    {
        this.pov = pov;
    }

    /** Whether the user controls the actor of the picked replay. */
    public boolean isControlling()
    {
        return this.controlling;
    }

    /** Takes control of the picked replay's actor, or gives it back; without a picked replay control ends. */
    public void toggleControl()
    {
        this.controlling = !this.controlling && this.panel.getData() != null && this.panel.replayEditor.getReplay() != null;
    }
}

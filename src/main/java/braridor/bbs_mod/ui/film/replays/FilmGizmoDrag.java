package braridor.bbs_mod.ui.film.replays;

import braridor.bbs_mod.ui.film.UIFilmPanel;

/**
 * The modal keyboard transform (grab, rotate, scale) of the selected replay in the film viewport.
 */
public final class FilmGizmoDrag
{
    private FilmGizmoDrag()
    {}

    /**
     * Whether a modal transform is running in the panel's viewport. Nothing in this build starts
     * one (the viewport has no modal transform tool), so none ever is.
     */
    public static boolean isModalTransformActive(UIFilmPanel panel)
    {
        return false;
    }
}

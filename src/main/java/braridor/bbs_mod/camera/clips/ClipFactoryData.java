package braridor.bbs_mod.camera.clips;

import braridor.bbs_mod.ui.utils.icons.Icon;

/**
 * Symbol und Farbe, mit denen ein Clip-Typ im Editor erscheint.
 */
public class ClipFactoryData
{
    public final Icon icon;
    public final int color;

    public ClipFactoryData(Icon icon, int color)
    {
        this.icon = icon;
        this.color = color;
    }
}

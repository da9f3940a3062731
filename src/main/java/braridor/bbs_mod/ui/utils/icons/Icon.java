/*
 * Describes one rectangular cutout of an icon sheet by its texture, id, pixel position and size.
 */
package braridor.bbs_mod.ui.utils.icons;

import braridor.bbs_mod.resources.Link;

/**
 * Ausschnitt eines Symbolblatts.
 */
public class Icon
{
    public final Link texture;
    public final String id;
    public final int x;
    public final int y;
    public final int w;
    public final int h;
    /**
     * The size of the whole sheet, not of the cutout; every entry in Icons uses 256 x 256.
     */
    public final int textureW;
    public final int textureH;

    public Icon(Link texture, String id, int x, int y, int w, int h, int textureW, int textureH)
    {
        this.texture = texture;
        this.id = id;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.textureW = textureW;
        this.textureH = textureH;
    }
}

// Stand-in for the game's draw state of a picture-in-picture element (host; not rebuilt).
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** A rectangle of the GUI (x0, y0 to x1, y1) drawn by its own renderer into a texture. */
public interface PictureInPictureRenderState
{
    int x0();

    int y0();

    int x1();

    int y1();

    /** GUI pixels to texture pixels. */
    float scale();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}

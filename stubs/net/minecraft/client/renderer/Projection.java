// Stand-in for the game's camera projection (host; not rebuilt).
package net.minecraft.client.renderer;

public class Projection
{
    private float width;
    private float height;

    /** The size of the view the projection is made for. */
    public void setSize(float width, float height)
    {
        this.width = width;
        this.height = height;
    }

    /** A perspective projection of the field of view over the view's width and height. */
    public void setupPerspective(float zNear, float zFar, float fov, float width, float height)
    {
        this.setSize(width, height);
    }
}

package braridor.bbs_mod.items;

/** The zoom of an aimed gun: the view is narrowed by the zoom's magnification. */
public class GunZoom
{
    private final float zoom;

    public GunZoom(float zoom)
    {
        this.zoom = zoom;
    }

    /** The field of view through the zoom, e.g. 70 at 2x gives 35. */
    public float getFOV(float vanilla)
    {
        return vanilla / this.zoom;
    }
}

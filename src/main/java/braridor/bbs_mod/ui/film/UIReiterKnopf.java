/*
 * Left-clicking inside the button's area passes the button itself to the given consumer. render
 * paints a background, rounded when vector drawing is on, whose colour depends on the active and
 * hover states, then the label rotated 90 degrees and centered.
 */
package braridor.bbs_mod.ui.film;

import java.util.function.Consumer;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.UIElement;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.vektor.VektorZeichner;

/**
 * Tab button with a vertical label; the active tab is drawn slightly wider.
 */
public class UIReiterKnopf extends UIElement
{
    private final String beschriftung;
    private final Consumer<UIReiterKnopf> klick;

    /**
     * Set by the owner. It picks the surface colour and widens the background 3 px to the left.
     */
    public boolean aktiv;

    public UIReiterKnopf(String beschriftung, Consumer<UIReiterKnopf> klick)
    {
        this.beschriftung = beschriftung;
        this.klick = klick;
    }

    public String beschriftung()
    {
        return this.beschriftung;
    }

    @Override
    public boolean subMouseClicked(UIContext context)
    {
        // Only a left click inside the area is consumed; every other click goes to the default
        // handling.
        if (this.area.isInside(context) && context.mouseButton == 0)
        {
            this.klick.accept(this);

            return true;
        }

        return super.subMouseClicked(context);
    }

    @Override
    public void render(UIContext context)
    {
        boolean drueber = this.area.isInside(context);
        int flaeche = BBSSettings.deepSurface();
        // The active tab uses the deep surface colour; an inactive tab turns lighter grey under
        // the mouse.
        int farbe = this.aktiv ? flaeche : drueber ? 0xFF3D3D3D : 0xFF2B2B2B;
        float x = this.area.x - (this.aktiv ? 3 : 0);
        float breiteK = this.area.ex() - x;

        if (VektorZeichner.an())
        {
            context.batcher.rundeck(x, this.area.y, breiteK, this.area.h, 4, farbe);
        }
        else
        {
            context.batcher.box(x, this.area.y, this.area.ex(), this.area.ey(), farbe);
        }

        FontRenderer schrift = context.batcher.getFont();
        int breite = schrift.getWidth(this.beschriftung);
        int hoehe = schrift.getHeight();

        /* Label rotated by 90 degrees, centered in the button */
        context.batcher.text(this.beschriftung, this.area.mx() + hoehe / 2F, this.area.my() - breite / 2F,
            this.aktiv ? 0xFFFFFFFF : 0xFF9C9C9C, false, 90F);
        super.render(context);
    }
}

/*
 * Button that paints its own skin. The custom or primary color is made opaque and lightened on
 * hover. The background is drawn as a rounded rectangle of radius 3 when VektorZeichner.an() is
 * true, otherwise as a plain box. The label, cut to fit the width, is drawn centered on top.
 */
package braridor.bbs_mod.ui.film.replays;

import java.util.function.Consumer;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.l10n.keys.IKey;
import braridor.bbs_mod.ui.framework.UIContext;
import braridor.bbs_mod.ui.framework.elements.buttons.UIButton;
import braridor.bbs_mod.ui.framework.elements.utils.FontRenderer;
import braridor.bbs_mod.ui.framework.elements.utils.vektor.VektorZeichner;
import braridor.bbs_mod.utils.colors.Colors;

/**
 * Knopf mit abgerundeten Ecken, wenn der Vektor-Zeichner an ist, sonst als
 * einfacher Block.
 */
public class UIRundKnopf extends UIButton
{
    public UIRundKnopf(IKey label, Consumer<UIButton> callback)
    {
        super(label, callback);
    }

    @Override
    protected void renderSkin(UIContext context)
    {
        int farbe = this.custom ? this.customColor : BBSSettings.primaryColor(0);
        /* Farben ohne Alpha waeren unsichtbar — immer opak zeichnen */
        if ((farbe >>> 24) == 0)
        {
            farbe |= 0xff000000;
        }

        if (this.hover)
        {
            // On hover the color moves 12 percent of the way toward white.
            farbe = Colors.lerp(farbe, 0xffffffff, 0.12F);
        }

        if (this.background)
        {
            if (VektorZeichner.an())
            {
                context.batcher.rundeck(this.area.x, this.area.y, this.area.w, this.area.h, 3F, farbe);
            }
            else
            {
                context.batcher.box(this.area.x, this.area.y, this.area.ex(), this.area.ey(), farbe);
            }
        }

        FontRenderer font = context.batcher.getFont();
        // Four pixels are taken off the width, leaving a margin beside the cut label.
        String label = font.limitToWidth(this.label.get(), this.area.w - 4);

        context.batcher.text(label, this.area.mx(font.getWidth(label)), this.area.my(font.getHeight()), this.textColor, this.textShadow);
    }
}

package braridor.bbs_mod.client;

import braridor.bbs_mod.mixin.client.GuiRenderStateAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Zeichner für HUD-Texturen und -Vektoren.
 */
public final class GuiZeichner
{
    /**
     * This is replaced on every neuFuerBild call and otherwise stays set across frames.
     */
    private static GuiGraphicsExtractor aktuell;

    /**
     * Neuer Zeichner für das aktuelle Bild, aus dem Gui-Renderstate
     * ({@code bbs$getGuiRenderState()}) gebaut.
     */
    public static GuiGraphicsExtractor neuFuerBild(Minecraft mc)
    {
        aktuell = bauen(mc);

        return aktuell;
    }

    /**
     * Aktueller Zeichner, bei Bedarf neu gebaut.
     */
    public static GuiGraphicsExtractor aktuell(Minecraft mc)
    {
        // The lazy build happens only before the first neuFuerBild. After that the stored instance
        // is reused as is.
        if (aktuell == null)
        {
            aktuell = bauen(mc);
        }

        return aktuell;
    }

    private static GuiGraphicsExtractor bauen(Minecraft mc)
    {
        // The GUI-scaled size is read once here, so later window resizes show up only after a
        // rebuild.
        return new GuiGraphicsExtractor(mc,
            ((GuiRenderStateAccessor) mc.gui).bbs$getGuiRenderState(),
            mc.getWindow().getGuiScaledWidth(),
            mc.getWindow().getGuiScaledHeight()
        );
    }

    private GuiZeichner()
    {}
}

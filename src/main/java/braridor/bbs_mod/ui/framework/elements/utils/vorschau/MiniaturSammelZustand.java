/*
 * Single render state that carries a copy of all queued MiniaturZustand entries;
 * Miniaturschlange.abgeben builds it over the whole menu, with the full rectangle as both scissor
 * area and bounds.
 */
package braridor.bbs_mod.ui.framework.elements.utils.vorschau;

import java.util.List;

import braridor.bbs_mod.BBSModClient;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/**
 * Buendel aller gesammelten Miniaturen, die gemeinsam in ein Bild gezeichnet werden.
 */
public record MiniaturSammelZustand(List<MiniaturZustand> eintraege, int x0, int y0, int x1, int y1,
    ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState
{
    @Override
    public float scale()
    {
        return BBSModClient.getGUIScale();
    }
}

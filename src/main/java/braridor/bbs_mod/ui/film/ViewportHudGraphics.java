package braridor.bbs_mod.ui.film;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/**
 * A {@link GuiGraphicsExtractor} backed by a given {@link GuiRenderState} that reports a chosen
 * GUI size; non-positive sizes fall back to the default ones.
 */
final class ViewportHudGraphics extends GuiGraphicsExtractor {
    private final int width;
    private final int height;

    ViewportHudGraphics(Minecraft minecraft, GuiRenderState state, int width, int height) {
        super(minecraft, state, 0, 0);

        this.width = width;
        this.height = height;
    }

    /**
     * Only guiWidth() and guiHeight() are replaced; the Minecraft instance and render state go to
     * the superclass unchanged, and a size of 0 or less reports the default.
     */
    @Override
    public int guiWidth() {
        return this.width > 0 ? this.width : super.guiWidth();
    }

    @Override
    public int guiHeight() {
        return this.height > 0 ? this.height : super.guiHeight();
    }
}

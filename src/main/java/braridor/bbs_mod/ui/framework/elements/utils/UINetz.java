package braridor.bbs_mod.ui.framework.elements.utils;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Consumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

/**
 * Ein Gui-Element aus eigenen Ecken, mit eigener Pipeline, Textur, Schere und
 * Grenzen.
 *
 * @param gewaehltePipeline die Render-Pipeline
 * @param ecken             schreibt die Ecken in den VertexConsumer
 * @param textur            die Textur, oder null fuer keine
 * @param scissorArea       die Schere
 */
public record UINetz(RenderPipeline gewaehltePipeline, Consumer<VertexConsumer> ecken, TextureSetup textur, ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState
{
    /**
     * The vertices come entirely from the supplied consumer, which runs every time this is called.
     */
    public void buildVertices(VertexConsumer consumer)
    {
        this.ecken.accept(consumer);
    }

    @Override
    public RenderPipeline pipeline()
    {
        return this.gewaehltePipeline;
    }

    @Override
    public TextureSetup textureSetup()
    {
        // A null texture is reported as noTexture, so callers can pass null for untextured
        // geometry.
        return this.textur == null ? TextureSetup.noTexture() : this.textur;
    }
}

// Stand-in for the game's render state of an item stack (host; not rebuilt).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Gathers each layer's quads, tint slots and foil type, and submit hands each layer to the
 * collector as one item; these layers carry no render type or special model renderer, unlike the
 * game's.
 */
public class ItemStackRenderState
{
    public ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final List<LayerRenderState> layers = new ArrayList<>();

    public void clear()
    {
        this.displayContext = ItemDisplayContext.NONE;
        this.layers.clear();
    }

    public LayerRenderState newLayer()
    {
        LayerRenderState layer = new LayerRenderState();

        this.layers.add(layer);

        return layer;
    }

    /** Submits each layer's quads as an item. */
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor)
    {
        for (LayerRenderState layer : this.layers)
        {
            collector.submitItem(pose, this.displayContext, light, overlay, outlineColor, layer.tintLayers, layer.quads, layer.foilType);
        }
    }

    public enum FoilType
    {
        NONE,
        STANDARD,
        SPECIAL
    }

    public class LayerRenderState
    {
        private final List<BakedQuad> quads = new ArrayList<>();
        private int[] tintLayers = new int[0];
        private FoilType foilType = FoilType.NONE;

        public List<BakedQuad> prepareQuadList()
        {
            return this.quads;
        }

        public int[] prepareTintLayers(int count)
        {
            this.tintLayers = new int[count];

            return this.tintLayers;
        }

        public void setFoilType(FoilType foilType)
        {
            this.foilType = foilType;
        }
    }
}

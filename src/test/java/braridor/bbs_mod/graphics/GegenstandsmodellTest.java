/*
 * Checks the colours and layers of an item model drawn through the editor's recolouring. A new
 * Item gets a custom model with one layer: three quads on two render types, one tint and a
 * standard foil. `Gegenstandsmodell.einreichen` submits it with a factory for a recording consumer
 * named "um". Each submitted geometry is then replayed into a second recorder named "roh". Both
 * recorders append to one static list, so the order of entries is the order of the `putBakedQuad`
 * calls.
 */
package braridor.bbs_mod.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import braridor.bbs_mod.ui.Bedienung;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** An item's model drawn through the editor's recolouring, layer by layer, with its glint after. */
class GegenstandsmodellTest
{
    /**
     * Static so that every recorder, including the ones the factory creates, writes to the same
     * list.
     */
    private static final List<String> GESCHRIEBEN = new ArrayList<>();

    /** Notes the colour of each quad written to it. */
    record Aufnahme(String name) implements VertexConsumer
    {
        /**
         * Records the consumer's name and the quad's colour in hex. Vertex data is not recorded.
         */
        @Override
        public void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance)
        {
            GESCHRIEBEN.add(this.name + " " + Integer.toHexString(instance.color()));
        }

        /**
         * The per-vertex methods do nothing and return this, so only whole quads leave a trace.
         */
        public VertexConsumer addVertex(float x, float y, float z) { return this; }
        public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
        public VertexConsumer setUv(float u, float v) { return this; }
        public VertexConsumer setUv1(int u, int v) { return this; }
        public VertexConsumer setUv2(int u, int v) { return this; }
        public VertexConsumer setNormal(float x, float y, float z) { return this; }
        public VertexConsumer setLineWidth(float width) { return this; }
    }

    private static BakedQuad viereck(int toenung, RenderType ebene)
    {
        Vector3f p = new Vector3f();

        // All four corners share one point, because only the tint index and the render type matter
        // to the test.
        return new BakedQuad(p, p, p, p, Direction.UP, new BakedQuad.MaterialInfo(toenung, ebene));
    }

    @Test
    void ebenenUmgefaerbtGlanzDanach()
    {
        Bedienung.dashboard();

        Item item = new Item();
        RenderType a = RenderTypes.itemEntityTranslucentCull(Identifier.withDefaultNamespace("a"));
        RenderType b = RenderTypes.itemEntityTranslucentCull(Identifier.withDefaultNamespace("b"));
        SubmitNodeStorage sammler = new SubmitNodeStorage();

        Minecraft.getInstance().getItemModelResolver().setModel(item, (zustand, stapel, aufloeser, kontext, welt, besitzer, saat) ->
        {
            ItemStackRenderState.LayerRenderState ebene = zustand.newLayer();

            // Tint slot 0 is set; slot 5 is outside the tints and an untinted quad ignores them.
            ebene.prepareQuadList().addAll(List.of(viereck(0, a), viereck(-1, b), viereck(5, a)));
            // A single tint slot, index 0, holds green (0xFF00FF00).
            ebene.prepareTintLayers(1)[0] = 0xFF00FF00;
            ebene.setFoilType(ItemStackRenderState.FoilType.STANDARD);
        });

        // Every quad written through the recolouring goes to a new recorder named "um".
        Gegenstandsmodell.einreichen(new ItemStack(item, 1), ItemDisplayContext.GROUND, new PoseStack(), sammler, (v) -> new Aufnahme("um"), null, 0xF000F0, 0);

        List<RenderType> ebenen = new ArrayList<>();

        for (SubmitNodeStorage.CustomGeometry geometrie : sammler.customGeometry())
        {
            ebenen.add(geometrie.renderType());
            // Each geometry's renderer is replayed into a recorder named "roh", collecting its
            // render type in submission order.
            geometrie.renderer().render(geometrie.pose(), new Aufnahme("roh"));
        }

        // Only the render types a, b and the glint appear, in that order, even though the layer's
        // quads use a, b, a.
        assertEquals(List.of(a, b, RenderTypes.glint()), ebenen);
        // Removing the custom model keeps the item's registration from reaching later code.
        Minecraft.getInstance().getItemModelResolver().setModel(item, null);
        // The quad on tint slot 0 gets ff00ff00. The untinted quad and the quad on slot 5, which
        // has no tint, get white, ffffffff.
        assertEquals(List.of("um ff00ff00", "um ffffffff", "um ffffffff", "roh ffffffff", "roh ffffffff", "roh ffffffff"), GESCHRIEBEN);
    }
}

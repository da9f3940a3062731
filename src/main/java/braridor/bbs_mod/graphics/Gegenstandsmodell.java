/*
 * Resolves an item stack's model into one shared ItemStackRenderState and submits it through a
 * wrapping SubmitNodeCollector, so the item's baked quads pass through an optional VertexConsumer
 * wrapper (the recolouring) before they reach the real collector. einreichen fills the state, and
 * Umlenkung intercepts submitItem, groups the quads by render type and queues custom geometry
 * whose callback runs schreiben, which takes each quad's colour from farbe. Enchantment foil is
 * queued as extra groups on glint render types, and SPECIAL foil goes through a decal generator
 * with a scaled pose. The state and the quad template are static and reused, so every call has to
 * come from the render thread.
 */
package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.MatrixUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Static helper whose only entry point is einreichen; everything else serves the Umlenkung
 * callbacks.
 */
public final class Gegenstandsmodell
{
    /* Wird nur im Renderthread benutzt, daher genuegt ein geteilter Zustand. */
    private static final ItemStackRenderState ZUSTAND = new ItemStackRenderState();

    /**
     * Reused parameter holder for putBakedQuad: schreiben sets light and overlay once per group
     * and the colour once per quad, and the deferred geometry callbacks write into it too, so they
     * must run one after another on one thread.
     */
    private static final QuadInstance VIERECK = new QuadInstance();

    /**
     * Empty tint table for foil writes: with length 0, farbe returns -1 (white) for every tinted
     * quad.
     */
    private static final int[] KEINE_TOENUNG = new int[0];

    /**
     * Float handed to SheetedDecalTextureGenerator on every SPECIAL foil write; the same value is
     * used for all display contexts.
     */
    private static final float GLANZ_ABSTAND = 0.0078125F;

    /**
     * Loest das Modell des Stapels auf und reicht es ueber eine Umlenkung an
     * den Sammler weiter, damit die Ecken mit der optionalen Umfaerbung
     * geschrieben werden.
     */
    public static void einreichen(ItemStack stapel, ItemDisplayContext kontext, PoseStack pose, SubmitNodeCollector sammler, Function<VertexConsumer, VertexConsumer> umfaerbung, Level welt, int licht, int overlay)
    {
        // The check runs before anything touches the shared state, so a call from the wrong thread
        // throws without changing it.
        if (!RenderSystem.isOnRenderThread())
        {
            /* ZUSTAND und VIERECK sind geteilte Felder. */
            throw new IllegalStateException("Gegenstandsmodell.einreichen laeuft nur im Renderthread -- Zustand und Viereck-Vorlage sind geteilt und wiederverwendet.");
        }

        // A null or empty stack submits nothing and leaves the shared state as it was.
        if (stapel == null || stapel.isEmpty())
        {
            return;
        }

        // Overwrites the shared state for this stack, with no owner and seed 0 as the last two
        // arguments.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(ZUSTAND, stapel, kontext, welt, null, 0);

        // A fresh Umlenkung per call wraps the caller's collector; the state calls back into its
        // submitItem, and the trailing 0 is the outline colour, so the recolouring branch there is
        // the one taken.
        ZUSTAND.submit(pose, new Umlenkung(sammler, umfaerbung), licht, overlay, 0);
    }

    /**
     * Schreibt eine Gruppe von Vierecken in den Verbraucher; die Farbe wird
     * je Viereck aus dessen Toenungsindex bestimmt.
     */
    private static void schreiben(List<BakedQuad> vierecke, PoseStack.Pose pose, VertexConsumer verbraucher, int[] toenung, int licht, int overlay)
    {
        // Light and overlay are the same for the whole group, so they are set once before the
        // loop; only the colour changes per quad.
        VIERECK.setLightCoords(licht);
        VIERECK.setOverlayCoords(overlay);

        for (int i = 0; i < vierecke.size(); i++)
        {
            BakedQuad viereck = vierecke.get(i);

            // Example: with toenung {0xFF336699}, a tinted quad with tintIndex 0 gets 0xFF336699,
            // while an untinted quad or one with tintIndex 1 gets -1, i.e. white.
            VIERECK.setColor(farbe(toenung, viereck.materialInfo()));

            // putBakedQuad reads VIERECK at this moment, which is why the colour has to be set
            // immediately before the call.
            verbraucher.putBakedQuad(pose, viereck, VIERECK);
        }
    }

    /**
     * Liefert die Toenung des Materials oder -1 (weiss), wenn es nicht getoent
     * ist oder der Index ausserhalb liegt.
     */
    private static int farbe(int[] toenung, BakedQuad.MaterialInfo material)
    {
        // Untinted materials are white no matter what the tint table holds.
        if (!material.isTinted())
        {
            return -1;
        }

        int index = material.tintIndex();

        // Negative or too-large indices, including any index checked against the empty
        // KEINE_TOENUNG, fall back to -1 instead of throwing.
        return index >= 0 && index < toenung.length ? toenung[index] : -1;
    }

    /**
     * Faengt die eingereichten Gegenstaende ab, gruppiert ihre Vierecke nach
     * Ebene und schreibt sie mit der Umfaerbung; alles andere geht
     * unveraendert an den eigentlichen Sammler.
     */
    private static final class Umlenkung implements SubmitNodeCollector
    {
        /**
         * The real collector; it receives every pass-through call as well as the custom geometry
         * built here.
         */
        private final SubmitNodeCollector sammler;
        /**
         * May be null, in which case umfaerben hands back the consumer unchanged.
         */
        private final Function<VertexConsumer, VertexConsumer> umfaerbung;

        private Umlenkung(SubmitNodeCollector sammler, Function<VertexConsumer, VertexConsumer> umfaerbung)
        {
            this.sammler = sammler;
            this.umfaerbung = umfaerbung;
        }

        /**
         * Wendet die Umfaerbung an; liefert sie null, bleibt der
         * urspruengliche Verbraucher.
         */
        private VertexConsumer umfaerben(VertexConsumer verbraucher)
        {
            // A null function means no recolouring at all.
            if (this.umfaerbung == null)
            {
                return verbraucher;
            }

            VertexConsumer umgefaerbt = this.umfaerbung.apply(verbraucher);

            // A wrapper that returns null is treated like no wrapper, so schreiben never receives
            // a null consumer.
            return umgefaerbt == null ? verbraucher : umgefaerbt;
        }

        @Override
        public void submitItem(PoseStack pose, ItemDisplayContext kontext, int licht, int overlay, int umriss, int[] toenung, List<BakedQuad> vierecke, ItemStackRenderState.FoilType folie)
        {
            /* Mit Umriss oder ohne Vierecke geht der Aufruf unveraendert weiter. */
            if (umriss == 0 && !vierecke.isEmpty())
            {
                // The callback runs when the collector draws, not now, so it captures a private
                // copy rather than the caller's array; a null table stays null.
                int[] farben = toenung == null ? null : toenung.clone();

                // With no mapping, quads are grouped by their own item render type in first-seen
                // order, and each group becomes one custom geometry submission; quads A(solid),
                // B(cutout), C(solid) give solid:[A,C] then cutout:[B].
                for (Map.Entry<RenderType, List<BakedQuad>> eintrag : nachEbene(vierecke, null).entrySet())
                {
                    List<BakedQuad> gruppe = eintrag.getValue();

                    // The lambda receives the consumer for that render type at draw time and wraps
                    // it with umfaerben only then.
                    this.sammler.submitCustomGeometry(pose, eintrag.getKey(), (p, verbraucher) -> Gegenstandsmodell.schreiben(gruppe, p, this.umfaerben(verbraucher), farben, licht, overlay));
                }

                // Foil is queued after all base groups, so it follows them in submission order.
                this.glanz(pose, kontext, licht, overlay, vierecke, folie);

                // Returning here keeps the real collector from also getting submitItem, which
                // would draw the item a second time without recolouring.
                return;
            }

            // Outlined or quad-less submissions go on with a copied tint array and quad list, so
            // the real collector holds no references to the arrays and lists passed in here.
            this.sammler.submitItem(pose, kontext, licht, overlay, umriss, toenung == null ? null : toenung.clone(), new ArrayList<>(vierecke), folie);
        }

        /**
         * Reicht den Verzauberungsglanz auf der passenden Glanzebene ein; bei
         * SPECIAL wird er als Abziehbild ueber eine angepasste Pose gelegt.
         */
        private void glanz(PoseStack pose, ItemDisplayContext kontext, int licht, int overlay, List<BakedQuad> vierecke, ItemStackRenderState.FoilType folie)
        {
            // NONE means no glint groups are queued at all.
            if (folie == ItemStackRenderState.FoilType.NONE)
            {
                return;
            }

            boolean abziehbild = folie == ItemStackRenderState.FoilType.SPECIAL;

            // Every quad's render type is mapped through glanzEbene, so all quads fall into at
            // most two groups, normal glint and translucent glint.
            for (Map.Entry<RenderType, List<BakedQuad>> eintrag : nachEbene(vierecke, Gegenstandsmodell::glanzEbene).entrySet())
            {
                List<BakedQuad> gruppe = eintrag.getValue();

                this.sammler.submitCustomGeometry(pose, eintrag.getKey(), (p, verbraucher) ->
                {
                    VertexConsumer zieher = verbraucher;

                    if (abziehbild)
                    {
                        // The decal generator gets a scaled copy of the draw-time pose from
                        // glanzPose, while the unscaled p still goes to schreiben for the quad
                        // positions.
                        zieher = new SheetedDecalTextureGenerator(verbraucher, glanzPose(kontext, p), GLANZ_ABSTAND);
                    }

                    // KEINE_TOENUNG makes every foil quad white (-1) regardless of the item's
                    // tints.
                    Gegenstandsmodell.schreiben(gruppe, p, zieher, KEINE_TOENUNG, licht, overlay);
                });
            }
        }

        /**
         * A LinkedHashMap keeps the groups in the order their first quad appears; a null ebene
         * groups by each quad's own render type.
         */
        private static Map<RenderType, List<BakedQuad>> nachEbene(List<BakedQuad> vierecke, Function<RenderType, RenderType> ebene)
        {
            Map<RenderType, List<BakedQuad>> gruppen = new LinkedHashMap<>();

            for (int i = 0; i < vierecke.size(); i++)
            {
                BakedQuad viereck = vierecke.get(i);
                RenderType eigen = viereck.materialInfo().itemRenderType();

                gruppen.computeIfAbsent(ebene == null ? eigen : ebene.apply(eigen), (e) -> new ArrayList<>()).add(viereck);
            }

            return gruppen;
        }

        /* Alles Weitere wird unveraendert an den eigentlichen Sammler durchgereicht. */

        @Override
        public OrderedSubmitNodeCollector order(int reihenfolge)
        {
            // Ordered sub-collectors come straight from the real collector, so items submitted
            // through them are not recoloured.
            return this.sammler.order(reihenfolge);
        }

        @Override
        public void submitShadow(PoseStack pose, float f, List<EntityRenderState.ShadowPiece> stuecke)
        {
            this.sammler.submitShadow(pose, f, stuecke);
        }

        @Override
        public void submitNameTag(PoseStack pose, Vec3 ort, int licht, Component text, boolean sichtbarDurchWaende, int hintergrund, CameraRenderState kamera)
        {
            this.sammler.submitNameTag(pose, ort, licht, text, sichtbarDurchWaende, hintergrund, kamera);
        }

        @Override
        public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean schatten, Font.DisplayMode modus, int licht, int farbe, int hintergrund, int umriss)
        {
            this.sammler.submitText(pose, x, y, text, schatten, modus, licht, farbe, hintergrund, umriss);
        }

        @Override
        public void submitFlame(PoseStack pose, EntityRenderState zustand, Quaternionf drehung)
        {
            this.sammler.submitFlame(pose, zustand, drehung);
        }

        @Override
        public void submitLeash(PoseStack pose, EntityRenderState.LeashState leine)
        {
            this.sammler.submitLeash(pose, leine);
        }

        @Override
        public <S> void submitModel(Model<? super S> modell, S zustand, PoseStack pose, RenderType ebene, int licht, int overlay, int umriss, TextureAtlasSprite sprite, int farbe, ModelFeatureRenderer.CrumblingOverlay bruch)
        {
            this.sammler.submitModel(modell, zustand, pose, ebene, licht, overlay, umriss, sprite, farbe, bruch);
        }

        @Override
        public void submitMovingBlock(PoseStack pose, MovingBlockRenderState zustand, int licht)
        {
            this.sammler.submitMovingBlock(pose, zustand, licht);
        }

        @Override
        public void submitBlockModel(PoseStack pose, RenderType ebene, List<BlockStateModelPart> teile, int[] toenung, int licht, int overlay, int umriss)
        {
            this.sammler.submitBlockModel(pose, ebene, teile, toenung, licht, overlay, umriss);
        }

        @Override
        public void submitBreakingBlockModel(PoseStack pose, List<BlockStateModelPart> teile, int stufe)
        {
            this.sammler.submitBreakingBlockModel(pose, teile, stufe);
        }

        @Override
        public void submitShapeOutline(PoseStack pose, VoxelShape form, RenderType ebene, int farbe, float breite, boolean durchWaende)
        {
            this.sammler.submitShapeOutline(pose, form, ebene, farbe, breite, durchWaende);
        }

        @Override
        public void submitCustomGeometry(PoseStack pose, RenderType ebene, SubmitNodeCollector.CustomGeometryRenderer zeichner)
        {
            // Delegated directly; of all the submit calls, only submitItem is intercepted.
            this.sammler.submitCustomGeometry(pose, ebene, zeichner);
        }

        @Override
        public void submitQuadParticleGroup(QuadParticleRenderState zustand)
        {
            this.sammler.submitQuadParticleGroup(zustand);
        }

        @Override
        public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group gruppe, CameraRenderState kamera, boolean durchWaende)
        {
            this.sammler.submitGizmoPrimitives(gruppe, kamera, durchWaende);
        }
    }

    /**
     * Waehlt die durchsichtige Glanzebene, wenn Shader-Transparenz aktiv ist
     * und die Gegenstandsebene ins Item-Entity-Ziel schreibt, sonst die
     * normale.
     */
    private static RenderType glanzEbene(RenderType gegenstandsEbene)
    {
        // Translucent glint is chosen only when both hold: shader transparency is on and the
        // item's type writes to ITEM_ENTITY_TARGET.
        boolean durchsichtig = Minecraft.getInstance().gameRenderer.gameRenderState().useShaderTransparency() && gegenstandsEbene.outputTarget() == OutputTarget.ITEM_ENTITY_TARGET;

        return durchsichtig ? RenderTypes.glintTranslucent() : RenderTypes.glint();
    }

    /**
     * Skaliert eine Kopie der Pose fuer das Glanz-Abziehbild: im GUI auf die
     * Haelfte, in der Ego-Perspektive auf drei Viertel.
     */
    private static PoseStack.Pose glanzPose(ItemDisplayContext kontext, PoseStack.Pose pose)
    {
        // Works on a copy so that the pose used for positions stays unscaled.
        PoseStack.Pose kopie = pose.copy();

        if (kontext == ItemDisplayContext.GUI)
        {
            // Scales every component of the copied pose matrix by 0.5 for GUI rendering.
            MatrixUtil.mulComponentWise(kopie.pose(), 0.5F);
        }
        else if (kontext.firstPerson())
        {
            // First-person contexts use 0.75; every other context keeps the copy at full scale.
            MatrixUtil.mulComponentWise(kopie.pose(), 0.75F);
        }

        return kopie;
    }
}

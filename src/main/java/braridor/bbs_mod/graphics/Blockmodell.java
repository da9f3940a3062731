package braridor.bbs_mod.graphics;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.ints.IntList;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Function;

import braridor.bbs_mod.forms.CustomVertexConsumerProvider;
import braridor.bbs_mod.mixin.client.BlockModelRenderStateAccessor;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.Mesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MeshView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.ARGB;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4fc;

/**
 * Zeichnet einen {@link BlockState} ueber Minecrafts eigene Modellaufloesung ({@link BlockModelResolver} auf
 * {@link BlockModelRenderState}): Modellteile oder Fabric-Masche mit Toenung, dazu ein etwaiger
 * {@link SpecialModelRenderer}.
 */
public final class Blockmodell
{
    private static final BlockDisplayContext KONTEXT = BlockDisplayContext.create();
    private static final Direction[] RICHTUNGEN = Direction.values();

    /**
     * Geteilter, wiederverwendeter Zustand fuer die Einreichung; die Vorschau nutzt einen eigenen
     * ({@link #zustandVorschau()}). Nur im Renderthread benutzen.
     */
    private static final BlockModelRenderState ZUSTAND = new BlockModelRenderState();
    /**
     * Created lazily on first preview use. Keeping it separate means a preview resolve doesn't
     * overwrite ZUSTAND.
     */
    private static BlockModelRenderState zustandVorschau;
    /**
     * A single quad instance shared by every draw. Light and overlay are set per batch and the
     * color per quad, so this relies on single-threaded render-thread use.
     */
    private static final QuadInstance VIERECK = new QuadInstance();

    /** Der Aufloeser gehoert zu einem ModelManager und wird neu angelegt, sobald dieser wechselt. */
    private static BlockModelResolver aufloeser;
    private static ModelManager fuer;

    /** Per Reflexion gelesenes Feld {@code mesh} von {@link BlockModelRenderState} (Fabric-Masche). */
    private static Field maschenFeld;

    private Blockmodell()
    {
    }

    /** Einreichung an einen Sammler ohne Umfaerbung. */
    public static void einreichen(BlockState block, PoseStack stapel, SubmitNodeCollector sammler, int licht, int overlay)
    {
        einreichen(block, stapel, sammler, null, licht, overlay);
    }

    /** Einreichung ueber einen {@link CustomVertexConsumerProvider}; dessen Umfaerbung wird eingefroren angewandt. */
    public static void einreichen(BlockState block, PoseStack stapel, CustomVertexConsumerProvider anbieter, int licht, int overlay)
    {
        einreichen(block, stapel, anbieter.sammler(), anbieter, licht, overlay);
    }

    /**
     * Loest {@code block} in {@link #ZUSTAND} auf und reicht die Geometrie (Modellteile oder Masche) sowie einen
     * etwaigen Sonderzeichner beim Sammler ein. Nur im Renderthread erlaubt.
     */
    private static void einreichen(BlockState block, PoseStack stapel, SubmitNodeCollector sammler, CustomVertexConsumerProvider anbieter, int licht, int overlay)
    {
        // Rejected outright because ZUSTAND, VIERECK and the resolver are static and get
        // overwritten on every call.
        if (!RenderSystem.isOnRenderThread())
        {
            throw new IllegalStateException("Blockmodell.einreichen laeuft nur im Renderthread -- Zustand und Aufloeser sind geteilt und wiederverwendet. Wer einen Block auf einem Arbeitsthread braucht, geht ueber ModelManager.getBlockStateModelSet().get(zustand).collectParts(...) und haelt seine eigene Liste (so macht es der Welt-Exporter).");
        }

        ModelManager verwalter = Minecraft.getInstance().getModelManager();

        // The ModelManager is compared by reference. The resolver is rebuilt whenever the instance
        // changes, so it never resolves against an outdated manager.
        if (aufloeser == null || fuer != verwalter)
        {
            aufloeser = new BlockModelResolver(verwalter);
            fuer = verwalter;
        }

        aufloeser.update(ZUSTAND, block, KONTEXT);

        BlockModelRenderStateAccessor zugriff = (BlockModelRenderStateAccessor) ZUSTAND;
        List<BlockStateModelPart> teile = zugriff.bbs$getModelParts();
        RenderType ebene = zugriff.bbs$getRenderType();

        /* Diagnose: Inhalt der Masche fuer den Messpunkt lesen */
        String maschen;

        // Used only for the diagnostic string. Any reflection failure becomes text and never stops
        // the draw.
        try
        {
            Field mf = BlockModelRenderState.class.getDeclaredField("mesh");
            mf.setAccessible(true);
            Object mm = mf.get(ZUSTAND);

            maschen = mm == null ? "null" : mm.getClass().getSimpleName() + "=" + mm;
        }
        catch (Throwable t)
        {
            maschen = "unlesbar " + t.getClass().getSimpleName();
        }

        Messpunkt.zaehle("blockmodell.welt", "teile=" + (teile == null ? "null" : String.valueOf(teile.size())) + " ebene=" + (ebene == null ? "null" : "da") + " mesh=" + maschen);

        // Uses the larger of the passed light and the state's own block light.
        int hellWelt = LightCoordsUtil.max(licht, ZUSTAND.blockLightCoords);

        /* Modellteile vorhanden (oder keine Ebene): Teile zeichnen, sonst nur den Sonderzeichner */
        if (teile != null && !teile.isEmpty() || ebene == null)
        {
            // Geometry is submitted only when both parts and a layer exist. With no parts and no
            // layer, only the special renderer runs. The outer condition reads (parts present) ||
            // (no layer).
            if (teile != null && !teile.isEmpty() && ebene != null)
            {
                int[] toenung = toenung(zugriff);
                Matrix4fc anzeige = zugriff.bbs$getTransformation();

                if (anzeige != null)
                {
                    // Push only when a transform exists. The matching pop below keeps the pose
                    // stack balanced.
                    stapel.pushPose();
                    stapel.mulPose(anzeige);
                }

                /* Kopie und eingefrorene Umfaerbung, da die Geometrie erst spaeter gezeichnet wird */
                List<BlockStateModelPart> kopie = List.copyOf(teile);
                Function<VertexConsumer, VertexConsumer> umfaerbung = anbieter == null ? (v -> v) : anbieter.umfaerbungEinfrieren();

                // The callback runs after this method returns. It therefore captures the copied
                // parts, the frozen recoloring, the tint array and the light values, not ZUSTAND,
                // which the next call overwrites.
                sammler.submitCustomGeometry(stapel, ebene, (pose, verbraucher) -> vierecke(kopie, pose, umfaerbung.apply(verbraucher), toenung, hellWelt, overlay));

                if (anzeige != null)
                {
                    stapel.popPose();
                }
            }

            sonderzeichner(zugriff, stapel, sammler, hellWelt, overlay);

            return;
        }

        /* Keine Teile: die Masche eingefroren kopieren und zeichnen */
        int[] toenungM = toenung(zugriff);
        int hellM = LightCoordsUtil.max(licht, ZUSTAND.blockLightCoords);
        Matrix4fc anzeigeM = zugriff.bbs$getTransformation();
        Function<VertexConsumer, VertexConsumer> umfaerbungM = anbieter == null ? (v -> v) : anbieter.umfaerbungEinfrieren();

        if (anzeigeM != null)
        {
            stapel.pushPose();
            stapel.mulPose(anzeigeM);
        }

        // An immutable copy is taken because ZUSTAND's mesh is reused by the next resolve, which
        // can happen before the deferred draw runs.
        Object rohMasche = masche(ZUSTAND);
        Mesh eingefroren = rohMasche == null ? null : ((MutableMesh) rohMasche).immutableCopy();

        sammler.submitCustomGeometry(stapel, ebene, (pose, verbraucher) -> viereckeAusMasche(pose, umfaerbungM.apply(verbraucher), toenungM, hellM, overlay, eingefroren));

        if (anzeigeM != null)
        {
            stapel.popPose();
        }

        // The special renderer is submitted after the model transform is popped, so it only gets
        // its own transformation.
        sonderzeichner(zugriff, stapel, sammler, hellM, overlay);
    }

    /** Loest {@code block} in den Vorschau-Zustand auf und liefert dessen Ebene, oder {@code null}. */
    public static RenderType ebeneFuer(BlockState block)
    {
        if (!aufloesenVorschau(block))
        {
            return null;
        }

        BlockModelRenderStateAccessor zugriff = (BlockModelRenderStateAccessor) zustandVorschau();
        List<BlockStateModelPart> teile = zugriff.bbs$getModelParts();
        Object m = masche(zustandVorschau());

        // Reads from the preview state just resolved. viereckeAusZustand relies on that same
        // state.
        Messpunkt.zaehle("blockmodell.aufloesung", "teile=" + (teile == null ? "null" : String.valueOf(teile.size())) + " ebene=" + (zugriff.bbs$getRenderType() == null ? "null" : "da") + " masche=" + (m == null ? "null" : (m instanceof MutableMesh mm ? mm.size() + " vierecke" : m.getClass().getSimpleName())));

        return zugriff.bbs$getRenderType();
    }

    /**
     * Loest {@code block} auf und schreibt seine Vierecke in {@code verbraucher}. {@code false}, wenn nichts
     * aufzuloesen oder zu zeichnen war.
     */
    public static boolean vierecke(BlockState block, PoseStack.Pose pose, VertexConsumer verbraucher, int licht, int overlay)
    {
        if (!aufloesenVorschau(block))
        {
            return false;
        }

        return viereckeAusZustand(pose, verbraucher, licht, overlay);
    }

    /**
     * Schreibt die Vierecke des bereits aufgeloesten Vorschau-Zustands in {@code verbraucher}: erst die
     * Modellteile, sonst die Masche. {@code false}, wenn nichts gezeichnet wurde.
     */
    public static boolean viereckeAusZustand(PoseStack.Pose pose, VertexConsumer verbraucher, int licht, int overlay)
    {
        BlockModelRenderStateAccessor zugriff = (BlockModelRenderStateAccessor) zustandVorschau();

        List<BlockStateModelPart> teile = zugriff.bbs$getModelParts();
        if (teile != null && !teile.isEmpty())
        {
            // Parts take precedence. The mesh is only tried when there are no parts.
            vierecke(List.copyOf(teile), pose, verbraucher, toenung(zugriff), LightCoordsUtil.max(licht, zustandVorschau().blockLightCoords), overlay);

            return true;
        }

        return viereckeAusMasche(pose, verbraucher, toenung(zugriff), LightCoordsUtil.max(licht, zustandVorschau().blockLightCoords), overlay, zustandVorschau());
    }

    /** Loest {@code block} in den Vorschau-Zustand auf; {@code false} ohne Block oder ausserhalb des Renderthreads. */
    private static boolean aufloesenVorschau(BlockState block)
    {
        if (block == null || !RenderSystem.isOnRenderThread())
        {
            return false;
        }

        ModelManager verwalter = Minecraft.getInstance().getModelManager();

        if (aufloeser == null || fuer != verwalter)
        {
            aufloeser = new BlockModelResolver(verwalter);
            fuer = verwalter;
        }

        aufloeser.update(zustandVorschau(), block, KONTEXT);

        return true;
    }

    /** Der Vorschau-Zustand, bei Bedarf angelegt. */
    private static BlockModelRenderState zustandVorschau()
    {
        if (zustandVorschau == null)
        {
            zustandVorschau = new BlockModelRenderState();
        }

        return zustandVorschau;
    }

    /** Loest {@code block} in {@link #ZUSTAND} auf; {@code false} ohne Block oder ausserhalb des Renderthreads. */
    private static boolean aufloesen(BlockState block)
    {
        if (block == null || !RenderSystem.isOnRenderThread())
        {
            return false;
        }

        ModelManager verwalter = Minecraft.getInstance().getModelManager();

        if (aufloeser == null || fuer != verwalter)
        {
            aufloeser = new BlockModelResolver(verwalter);
            fuer = verwalter;
        }

        aufloeser.update(ZUSTAND, block, KONTEXT);

        return true;
    }

    /**
     * Zeichnet die Masche eines Zustands (oder eine uebergebene Masche) viereckweise ueber
     * {@code toBakedQuad} mit Toenung. {@code false}, wenn keine oder eine leere Masche vorliegt.
     */
    private static boolean viereckeAusMasche(PoseStack.Pose pose, VertexConsumer verbraucher, int[] toenung, int licht, int overlay, Object zustand)
    {
        // Accepts either a render state, whose mesh is read, or a mesh passed directly. Anything
        // that is not a MeshView, or is an empty one, returns false without drawing.
        Object masche = zustand instanceof BlockModelRenderState modell ? masche(modell) : zustand;

        if (!(masche instanceof MeshView mm) || mm.size() == 0)
        {
            return false;
        }

        VIERECK.setLightCoords(licht);
        VIERECK.setOverlayCoords(overlay);

        mm.forEach(viereck ->
        {
            BakedQuad gebacken = viereck.toBakedQuad(null);
            int index = gebacken.materialInfo().tintIndex();
            // Tint index -1 means untinted. Indexes beyond the tint list are drawn white too, so a
            // short list never causes out-of-bounds access.
            boolean getoent = index != -1 && index < toenung.length;

            // -1 is opaque white (0xFFFFFFFF). Multiplying it by a tint returns the tint
            // unchanged, e.g. 0xFF48B518 stays 0xFF48B518.
            VIERECK.setColor(getoent ? ARGB.multiply(-1, toenung[index]) : -1);

            verbraucher.putBakedQuad(pose, gebacken, VIERECK);
        });

        return true;
    }

    /** Liest die Masche des Zustands per Reflexion; bei Fehlern {@code null}. */
    private static Object masche(BlockModelRenderState zustand)
    {
        try
        {
            // The field is looked up once and cached for later calls.
            if (maschenFeld == null)
            {
                maschenFeld = BlockModelRenderState.class.getDeclaredField("mesh");
                maschenFeld.setAccessible(true);
            }

            return maschenFeld.get(zustand);
        }
        catch (Throwable t)
        {
            // Reported and turned into null. Callers then treat the state as having no mesh.
            Messpunkt.stoerung("blockmodell.masche", t.getClass().getSimpleName() + ": " + t.getMessage());

            return null;
        }
    }

    /**
     * Zeichnet die Vierecke aller Teile in allen Richtungen; Vierecke mit gueltigem Tintindex werden mit der
     * zugehoerigen Toenung gefaerbt, sonst weiss.
     */
    private static void vierecke(List<BlockStateModelPart> teile, PoseStack.Pose pose, VertexConsumer verbraucher, int[] toenung, int licht, int overlay)
    {
        VIERECK.setLightCoords(licht);
        VIERECK.setOverlayCoords(overlay);

        for (int t = 0; t < teile.size(); t++)
        {
            BlockStateModelPart teil = teile.get(t);

            for (Direction richtung : RICHTUNGEN)
            {
                List<BakedQuad> vierecke = teil.getQuads(richtung);

                for (int v = 0; v < vierecke.size(); v++)
                {
                    BakedQuad viereck = vierecke.get(v);
                    int index = viereck.materialInfo().tintIndex();
                    boolean getoent = index != -1 && index < toenung.length;

                    VIERECK.setColor(getoent ? ARGB.multiply(-1, toenung[index]) : -1);

                    verbraucher.putBakedQuad(pose, viereck, VIERECK);
                }
            }
        }
    }
    private static int[] toenung(BlockModelRenderStateAccessor zugriff)
    {
        IntList schichten = zugriff.bbs$getTintLayers();

        // Without tint layers this returns the empty array, so every quad is drawn white.
        return schichten == null ? BlockModelRenderState.EMPTY_TINTS : schichten.toArray(BlockModelRenderState.EMPTY_TINTS);
    }

    /**
     * Reicht einen etwaigen {@link SpecialModelRenderer} mit seiner eigenen Transformation beim Sammler ein.
     */
    private static void sonderzeichner(BlockModelRenderStateAccessor zugriff, PoseStack stapel, SubmitNodeCollector sammler, int licht, int overlay)
    {
        SpecialModelRenderer<?> zeichner = zugriff.bbs$getSpecialRenderer();
        if (zeichner == null)
        {
            return;
        }

        Matrix4fc anzeige = zugriff.bbs$getSpecialRendererTransformation();
        if (anzeige != null)
        {
            stapel.pushPose();
            stapel.mulPose(anzeige);
        }

        zeichner.submit(null, stapel, sammler, licht, overlay, false, 0);

        if (anzeige != null)
        {
            stapel.popPose();
        }
    }

}

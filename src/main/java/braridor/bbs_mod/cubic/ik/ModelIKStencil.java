/*
 * Writes the picking geometry for the IK debug overlays into a StencilMap, so clicking a marker
 * maps back to a form and bone. It first checks the debug settings and compiles the IK data
 * through ModelIKCache. A BOBJ model shown by a ModelForm takes its rig-control stencil pass. Any
 * other model gets one marker per chain target and pole. All markers go into one triangle buffer
 * and are drawn with a single call. Each marker's colour encodes the stencil object index, read
 * just before addPicking registers that marker.
 */
package braridor.bbs_mod.cubic.ik;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;

import braridor.bbs_mod.BBSSettings;
import braridor.bbs_mod.client.FormPipelines;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.render.ControlVertexBatch;
import braridor.bbs_mod.cubic.render.CubicRenderer;
import braridor.bbs_mod.cubic.render.DebugOverlay;
import braridor.bbs_mod.cubic.render.RigCtrlZeichner;
import braridor.bbs_mod.cubic.render.RigWidgets;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.graphics.Messpunkt;
import braridor.bbs_mod.graphics.PickZiel;
import braridor.bbs_mod.graphics.SofortZeichner;
import braridor.bbs_mod.settings.values.ui.ValueDebugElement;
import braridor.bbs_mod.settings.values.ui.ValueIKDebug;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;

import org.joml.Vector3f;

/**
 * Picking fuer die IK-Overlays: Ziel und Pol je Kette als eigenes
 * Stencil-Objekt.
 */
public final class ModelIKStencil
{
    private ModelIKStencil()
    {}

    /**
     * Zeichnet die Picking-Marker in die {@code stencilMap}: bei BOBJ-Models
     * mit Rig-Steuerungen deren Stencil-Pass, sonst Ziel und Pol pro Kette.
     */
    public static void renderStencil(PoseStack stack, IModel model, MapType ikData, StencilMap stencilMap, Form form)
    {
        ValueIKDebug config = BBSSettings.ikDebug;
        boolean targets = config.target.visible.get();
        boolean poles = config.pole.visible.get();

        // Diagnostic counter, built only while measuring is on, so the string concatenation costs
        // nothing otherwise.
        if (Messpunkt.istAn())
        {
            Messpunkt.zaehle("ikdbg.stencil",
                "enabled=" + config.enabled.get() + " targets=" + targets
                + " poles=" + poles + " model=" + (model != null)
                + " ik=" + (ikData != null) + " map=" + (stencilMap != null)
                + " von=" + Messpunkt.rufer(4));
        }

        // Nothing to pick when the overlay is off or when both targets and poles are hidden.
        if (!config.enabled.get() || (!targets && !poles))
        {
            return;
        }

        if (model == null || stencilMap == null)
        {
            return;
        }

        // May return null. Chains then becomes an empty list, so a rig-less model with no IK
        // returns below.
        ModelIKCache.Compiled compiled = ModelIKCache.getFromData(model, ikData);

        // BOBJ: Rig-Steuerungen aus der Armatur der Form
        List<RigCtrl.Eintrag> rig = model instanceof BOBJModel bm && form instanceof ModelForm mf
            ? RigCtrl.fuer(bm.getArmature(), mf.model.get())
            : null;
        List<ModelIKCache.CompiledChain> chains = compiled == null ? List.of() : compiled.chains();

        if (rig == null && chains.isEmpty())
        {
            return;
        }

        // Bone frames are needed only for the per-chain markers. The rig path gets an empty map.
        Map<String, CubicRenderer.PivotFrame> frames = rig == null ? ModelIKDebug.collectFrames(model, compiled) : Map.of();

        // Paired with popPose after the draw, so the Y rotation does not leak into the caller's
        // stack.
        stack.pushPose();

        // BOBJ-Meshes sind um Y gedreht
        if (model instanceof BOBJModel)
        {
            stack.mulPose(Axis.YP.rotation((float) Math.PI));
        }

        stencilMap.widgetBeginn();

        // Vertices are built in the batch storage slot 1 and uploaded once by the draw call below.
        ByteBufferBuilder speicher = ControlVertexBatch.speicher(1);
        BufferBuilder builder = SofortZeichner.beginnen(speicher, PrimitiveTopology.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        if (rig != null)
        {
            RigCtrlZeichner.stencilPass(builder, stack, stencilMap, form, ((BOBJModel) model).getArmature(), rig);
        }

        for (ModelIKCache.CompiledChain chain : chains)
        {
            // When rig controls exist, the chain loop is skipped entirely, so the two marker kinds
            // are never mixed.
            if (rig != null) break;

            // The marker size is this per-chain unit times the element's size setting.
            float unit = ModelIKDebug.chainUnit(frames, chain.chainRootToEffector());

            if (targets)
            {
                // A null position means the bone has no frame. The marker is then skipped and no
                // picking entry is added.
                Vector3f goal = ModelIKDebug.position(frames, chain.target());

                if (goal != null)
                {
                    pickMarker(builder, stack, stencilMap, form, config.target, goal, unit, chain.target());
                }
            }

            // A pole marker needs a non-empty pole bone name.
            if (poles && chain.poleTarget() != null && !chain.poleTarget().isEmpty())
            {
                Vector3f pole = ModelIKDebug.position(frames, chain.poleTarget());

                if (pole != null)
                {
                    pickMarker(builder, stack, stencilMap, form, config.pole, pole, unit, chain.poleTarget());
                }
            }
        }

        // One draw for all markers. The negated xray setting goes to the pipeline lookup, and the
        // picking target supplies the render target and depth.
        SofortZeichner.zeichnen(FormPipelines.holen(PrimitiveTopology.TRIANGLES, false, !config.xray.get(), false), builder.build(), ModelIKDebug.modellansicht(), null, null, PickZiel.pflicht(), PickZiel.tiefe());

        stack.popPose();
    }

    private static void pickMarker(BufferBuilder builder, PoseStack stack, StencilMap stencilMap, Form form, ValueDebugElement element, Vector3f p, float unit, String bone)
    {
        int id = stencilMap.objectIndex;
        // Spreads the low 24 bits of the index over red, green and blue. For example, id 258 gives
        // r=2/255, g=1/255, b=0.
        float[] col = {(id & 0xff) / 255F, ((id >> 8) & 0xff) / 255F, ((id >> 16) & 0xff) / 255F};
        int shape = element.shape.get();

        // Draht-Formen werden beim Picking durch eine gefuellte Form ersetzt
        DebugOverlay.marker(builder, stack, RigWidgets.isWire(shape) ? 1 : shape, p, unit * element.size.get(), col, 1F);

        // Must follow the marker drawing, because the colour above used the index as it was before
        // this registration.
        stencilMap.addPicking(form, bone);
    }
}

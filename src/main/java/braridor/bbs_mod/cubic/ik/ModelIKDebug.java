package braridor.bbs_mod.cubic.ik;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.IModel;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.render.CubicMatrixRenderer;
import braridor.bbs_mod.cubic.render.CubicRenderer;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Was die IK-Debug-Anzeige vom posierten Model braucht: die Rahmen der Knochen, eine Groesse je
 * Kette und die Lage einzelner Knochen.
 */
public final class ModelIKDebug
{
    /** Share of a chain's mean bone length that one marker size unit takes. */
    private static final float EINHEIT = 0.2F;
    /** The unit of a chain whose bones can't be measured. */
    private static final float EINHEIT_OHNE = 0.1F;

    private ModelIKDebug()
    {}

    /** The posed frame of every bone (BOBJ) or group (cubic) of the model, by name. */
    public static Map<String, CubicRenderer.PivotFrame> collectFrames(IModel model, ModelIKCache.Compiled compiled)
    {
        Map<String, CubicRenderer.PivotFrame> frames = new HashMap<>();

        for (BOBJBone bone : model.getAllBOBJBones())
        {
            frames.put(bone.name, new CubicRenderer.PivotFrame(new Matrix4f(bone.mat), bone.mat.getTranslation(new Vector3f())));
        }

        if (model instanceof Model cubic)
        {
            CubicMatrixRenderer matrices = new CubicMatrixRenderer(cubic);

            CubicRenderer.processRenderModel(matrices, null, new PoseStack(), cubic);

            for (ModelGroup group : cubic.getAllGroups())
            {
                Matrix4f matrix = new Matrix4f(matrices.matrices.get(group.index));
                Vector3f pivot = matrix.transformPosition(new Vector3f(group.initial.translate).div(16F));

                frames.put(group.id, new CubicRenderer.PivotFrame(matrix, pivot));
            }
        }

        return frames;
    }

    /** The marker size unit of a chain: a share of its mean bone length, root to effector. */
    public static float chainUnit(Map<String, CubicRenderer.PivotFrame> frames, List<String> chain)
    {
        float laenge = 0F;
        int strecken = 0;

        for (int i = 1; i < chain.size(); i++)
        {
            CubicRenderer.PivotFrame a = frames.get(chain.get(i - 1));
            CubicRenderer.PivotFrame b = frames.get(chain.get(i));

            if (a != null && b != null)
            {
                laenge += a.pivot().distance(b.pivot());
                strecken += 1;
            }
        }

        return strecken == 0 || laenge <= 0F ? EINHEIT_OHNE : laenge / strecken * EINHEIT;
    }

    /** Where the bone sits in model space; null when the model has no such bone. */
    public static Vector3f position(Map<String, CubicRenderer.PivotFrame> frames, String bone)
    {
        CubicRenderer.PivotFrame frame = frames.get(bone);

        return frame == null ? null : new Vector3f(frame.pivot());
    }

    /** The model view the markers are drawn with (their vertices already carry the pose stack). */
    public static Matrix4f modellansicht()
    {
        return RenderSystem.getModelViewMatrixCopy();
    }
}

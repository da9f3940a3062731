/*
 * Carries a mob form's pose from filling a render state to drawing the entity model. stempeln
 * merges MobFormRenderer's current pose with its overlay and stores the copy on the state.
 * auflegen reads that copy back, saves each matching model part's translation, rotation and scale
 * in MobFormRenderer's cache, and offsets the part. zuruecksetzen writes the saved values back and
 * clears the cache. If auflegen runs twice on the same parts before zuruecksetzen, the
 * already-offset values get saved as the originals.
 */
package braridor.bbs_mod.client.renderer;

import java.util.Map;

import braridor.bbs_mod.forms.renderers.MobFormRenderer;
import braridor.bbs_mod.utils.pose.Pose;
import braridor.bbs_mod.utils.pose.PoseTransform;
import braridor.bbs_mod.utils.pose.Transform;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.joml.Vector3f;

/**
 * Legt die Pose von Mob-Formen über den Renderzustand auf die Modellteile
 * der Entity und stellt die Modellteile danach wieder zurück.
 */
public final class MobFormPose
{
    private MobFormPose()
    {}

    /** Schlüssel der verschmolzenen Pose am Renderzustand. */
    public static final RenderStateDataKey<Pose> POSE_AM_ZUSTAND = RenderStateDataKey.create(() -> "bbs:mobform_pose");

    /**
     * Verschmolzene Pose (aktuelle Pose + Überlagerung) am Zustand ablegen.
     */
    public static void stempeln(EntityRenderState zustand)
    {
        // verschmelzen returns null when MobFormRenderer has no current pose.
        if (zustand == null)
        {
            return;
        }

        ((FabricRenderState) zustand).setData(POSE_AM_ZUSTAND, verschmelzen());
    }

    /**
     * Die am Zustand abgelegte Pose auf die Modellteile der Entity anwenden;
     * die ursprünglichen Werte landen im Cache.
     */
    public static void auflegen(Object zustandRoh)
    {
        // Anything that is not an EntityRenderState is ignored without error.
        if (!(zustandRoh instanceof EntityRenderState zustand))
        {
            return;
        }

        // Null when stempeln stored nothing for this state.
        Pose pose = ((FabricRenderState) zustand).getData(POSE_AM_ZUSTAND);

        if (pose == null)
        {
            return;
        }

        Entity entity = MorphRenderer.entityVon(zustand);

        if (entity == null)
        {
            return;
        }

        // The part map is looked up by the entity's exact runtime class.
        Map<String, ModelPart> parts = MobFormRenderer.getParts().get(entity.getClass());

        if (parts == null)
        {
            return;
        }

        for (Map.Entry<String, ModelPart> entry : parts.entrySet())
        {
            String key = entry.getKey();
            ModelPart value = entry.getValue();
            // Parts with no entry in the pose are left alone and not cached, so zuruecksetzen
            // restores only the parts that were changed.
            PoseTransform poseTransform = pose.transforms.get(key);

            if (poseTransform == null)
            {
                continue;
            }

            // The snapshot is taken before any change, so the cache holds the untouched values.
            Transform transform = new Transform();

            transform.translate.x = value.x;
            transform.translate.y = value.y;
            transform.translate.z = value.z;

            transform.rotate.x = value.xRot;
            transform.rotate.y = value.yRot;
            transform.rotate.z = value.zRot;

            transform.scale.x = value.xScale;
            transform.scale.y = value.yScale;
            transform.scale.z = value.zScale;

            // The pose rotation is turned into Euler angles in a fresh vector and added on top of
            // the part's own angles.
            Vector3f rotation = poseTransform.getEulerRotation(new Vector3f());

            value.x += poseTransform.translate.x;
            value.y += poseTransform.translate.y;
            value.z += poseTransform.translate.z;

            value.xRot += rotation.x;
            value.yRot += rotation.y;
            value.zRot += rotation.z;

            // Scale is added as an offset from 1. A part at 2 with a pose scale of 1.5 becomes
            // 2.5, not 3.
            value.xScale += poseTransform.scale.x - 1F;
            value.yScale += poseTransform.scale.y - 1F;
            value.zScale += poseTransform.scale.z - 1F;

            // Keyed by ModelPart, so a later put for the same part replaces its saved values.
            MobFormRenderer.getCache().put(value, transform);
        }
    }

    /** Modellteile aus dem Cache zurücksetzen und den Cache leeren. */
    public static void zuruecksetzen()
    {
        Map<ModelPart, Transform> cache = MobFormRenderer.getCache();

        if (cache.isEmpty())
        {
            return;
        }

        for (Map.Entry<ModelPart, Transform> entry : cache.entrySet())
        {
            Transform transform = entry.getValue();
            ModelPart value = entry.getKey();

            value.x = transform.translate.x;
            value.y = transform.translate.y;
            value.z = transform.translate.z;

            value.xRot = transform.rotate.x;
            value.yRot = transform.rotate.y;
            value.zRot = transform.rotate.z;

            value.xScale = transform.scale.x;
            value.yScale = transform.scale.y;
            value.zScale = transform.scale.z;
        }

        // Cleared so the next auflegen starts with only new snapshots.
        cache.clear();
    }

    /**
     * Aktuelle Pose mit der Überlagerung verschmelzen (festgelegte Stücke mischen, übrige
     * aufschlagen).
     */
    private static Pose verschmelzen()
    {
        Pose pose = MobFormRenderer.getCurrentPose();

        if (pose == null)
        {
            return null;
        }

        // The merge works on a copy, so MobFormRenderer's own pose stays unchanged.
        pose = pose.copy();

        Pose ueberlagerung = MobFormRenderer.getCurrentPoseOverlay();

        if (ueberlagerung == null)
        {
            return pose;
        }

        // A nonzero fix moves each value toward the overlay by that fraction. For example,
        // translate 0 toward overlay 4 with fix 0.25 gives 1. With fix 0, the overlay is added
        // instead. Scale is summed minus 1, so 1.2 and 1.5 give 1.7.
        for (Map.Entry<String, PoseTransform> transformEntry : ueberlagerung.transforms.entrySet())
        {
            PoseTransform poseTransform = pose.get(transformEntry.getKey());
            PoseTransform value = transformEntry.getValue();

            if (value.fix != 0F)
            {
                poseTransform.translate.lerp(value.translate, value.fix);
                poseTransform.scale.lerp(value.scale, value.fix);
                poseTransform.lerpRotation(value, value.fix);
            }
            else
            {
                poseTransform.translate.add(value.translate);
                poseTransform.scale.add(value.scale).sub(1F, 1F, 1F);
                poseTransform.addRotation(value);
            }
        }

        return pose;
    }
}

/*
 * Works out bounds for a replay's entity and the camera distance that frames it. worldBounds
 * measures a cubic model or the BOBJ meshes and applies model and form scale. Otherwise it falls
 * back to the picking hitbox, keeping only its size, centred on x and z with its base at y=0.
 * bobjDistance uses these bounds only for BOBJ model forms and returns the distance at which a
 * sphere around them fits the viewport. A result of 0 or null means no usable bounds.
 */
package braridor.bbs_mod.ui.film.controller;

import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.camera.Camera;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.render.CubicBoundingBoxRenderer;
import braridor.bbs_mod.forms.FormUtilsClient;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.Form;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.ModelFormRenderer;
import braridor.bbs_mod.ui.utils.Area;
import braridor.bbs_mod.utils.AABB;

import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Bounds for distance framing: the model's geometry where available,
 * otherwise the entity's picking hitbox.
 */
final class ReplayFraming
{
    private ReplayFraming()
    {}

    /**
     * Returns 0F when the form is not a model form backed by a BOBJ model, or when no bounds are
     * found.
     */
    static float bobjDistance(IEntity entity, Camera camera, Area viewport, float margin)
    {
        if (!(entity.getForm() instanceof ModelForm form))
        {
            return 0F;
        }

        ModelInstance instance = ModelFormRenderer.getModel(form);

        if (instance == null || !(instance.getModel() instanceof BOBJModel))
        {
            return 0F;
        }

        AABB box = worldBounds(entity);

        if (box == null)
        {
            return 0F;
        }

        // The radius is half the box diagonal times margin: a 1x2x2 box has diagonal 3, so margin
        // 1.2 gives 3 * 0.5 * 1.2 = 1.8.
        float radius = (float) new Vector3d(box.w, box.h, box.d).length() * 0.5F * margin;

        // The height is clamped to at least 1 so a collapsed viewport does not divide by zero.
        float aspect = (float) viewport.w / Math.max(1, viewport.h);
        float halfAngle = camera.fov * 0.5F;

        // In a portrait viewport the horizontal half-angle is narrower, derived as atan(tan(half)
        // * aspect); Math.tan and Math.sin take the angle in radians.
        if (aspect < 1F)
        {
            halfAngle = (float) Math.atan(Math.tan(halfAngle) * aspect);
        }

        // Dividing by sin(half) puts the sphere tangent to the view cone: r = 1.8 with half = 0.5
        // gives 1.8 / 0.479, about 3.76.
        return radius / (float) Math.sin(halfAngle);
    }

    static AABB worldBounds(IEntity entity)
    {
        Form form = entity.getForm();

        if (form instanceof ModelForm modelForm)
        {
            ModelInstance instance = ModelFormRenderer.getModel(modelForm);

            if (instance != null)
            {
                AABB box = null;

                if (instance.getModel() instanceof Model cubic)
                {
                    box = CubicBoundingBoxRenderer.messen(cubic);
                }
                else if (instance.getModel() instanceof BOBJModel bobj)
                {
                    box = bobjBounds(bobj);
                }

                // Both corner and size are multiplied by the product of model and form scale on
                // each axis.
                if (box != null)
                {
                    Vector3f modelScale = instance.getScale();
                    Vector3f formScale = FormUtilsClient.getRenderer(form).createTransform().scale;
                    float sx = modelScale.x * formScale.x;
                    float sy = modelScale.y * formScale.y;
                    float sz = modelScale.z * formScale.z;

                    return new AABB(box.x * sx, box.y * sy, box.z * sz, box.w * sx, box.h * sy, box.d * sz);
                }
            }
        }

        AABB hitbox = entity.getPickingHitbox();

        // A missing hitbox, or one with zero or negative height, gives null.
        return hitbox == null || hitbox.h <= 0D ? null : new AABB(-hitbox.w / 2D, 0D, -hitbox.d / 2D, hitbox.w, hitbox.h, hitbox.d);
    }

    /**
     * min and max start at positive and negative infinity and take every xyz triple from all
     * meshes; trailing values that do not make a full triple are skipped, and no vertices at all
     * gives null.
     */
    private static AABB bobjBounds(BOBJModel model)
    {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        Vector3f point = new Vector3f();
        boolean geometry = false;

        for (BOBJLoader.CompiledData mesh : model.getMeshes())
        {
            float[] positions = mesh.posData;

            for (int i = 0; i + 2 < positions.length; i += 3)
            {
                point.set(positions[i], positions[i + 1], positions[i + 2]);
                min.min(point);
                max.max(point);
                geometry = true;
            }
        }

        return geometry ? new AABB(min.x, min.y, min.z, max.x - min.x, max.y - min.y, max.z - min.z) : null;
    }
}

package braridor.bbs_mod.forms.renderers;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.Supplier;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.CubicModelAnimator;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.animation.IAnimator;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.data.model.ModelGroup;
import braridor.bbs_mod.cubic.ik.ModelIKEmbedded;
import braridor.bbs_mod.cubic.ik.RigMechanik;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.render.CubicMatrixRenderer;
import braridor.bbs_mod.cubic.render.CubicRenderer;
import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;
import braridor.bbs_mod.cubic.render.vao.ModelVAOPipeline;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.utils.MatrixCache;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.ui.framework.elements.utils.StencilMap;
import braridor.bbs_mod.utils.colors.Color;
import braridor.bbs_mod.utils.pose.Pose;

import com.norraria.bbstools.ragdoll.ActorRagdollRuntime;

import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix4f;

/**
 * Draws a model form: its animator and the form's pose go on its model, then the model (cubic or
 * BOBJ, whose armature and rig work out the bone matrices) is drawn.
 */
public class ModelFormRenderer extends FormRenderer<ModelForm>
{
    /** Poses the model from the entity before the form's pose; made when first drawn. */
    private IAnimator animator;
    /** The bone matrices of the last posed model, by bone or group name. */
    private MatrixCache bones = new MatrixCache();

    public ModelFormRenderer(ModelForm form)
    {
        super(form);
    }

    /** The model the form names (<code>models/&lt;id&gt;/model.bobj</code>), from the client's models; null without one. */
    public static ModelInstance getModel(ModelForm form)
    {
        return BBSModClient.getModels().getModel(form.model.get());
    }

    /** The form's model; the IK chains embedded in it go to the form when it has none of its own. */
    public ModelInstance getModel()
    {
        ModelInstance model = getModel(this.form);

        ModelIKEmbedded.uebernehmen(this.form, model);

        return model;
    }

    public Pose getPose()
    {
        return this.form.pose.get();
    }

    @Override
    protected void render3D(FormRenderingContext context)
    {
        ModelInstance model = this.getModel();

        if (model == null)
        {
            return;
        }

        this.ensureAnimator(context.transition);
        this.evaluateChannels(context.entity, model, context.transition);
        this.renderModel(context.entity, () -> RenderPipelines.ENTITY_TRANSLUCENT_CULL, context.stack, model, context.light, context.overlay,
            Color.rgba(context.color), Color.white(), false, context.isPicking(), context.stencilMap, context.transition, new PoseStack());
    }

    /** The form's model gets an animator the first time it is posed. */
    private void ensureAnimator(float transition)
    {
        if (this.animator == null && this.getModel() != null)
        {
            this.animator = new CubicModelAnimator();
        }
    }

    /** Puts the animator's pose and then the form's pose on the model; a BOBJ rig's drivers run at the entity's frame. */
    private void evaluateChannels(IEntity entity, ModelInstance model, float transition)
    {
        model.model.resetPose();

        if (this.animator != null)
        {
            this.animator.applyActions(entity, model, transition);
        }

        model.model.applyPose(this.getPose());

        /* The drivers' frame is the entity's age plus the partial tick */
        if (model.model instanceof BOBJModel bobj && bobj.getArmature().zwang instanceof RigMechanik mechanik && entity != null)
        {
            mechanik.treiber.bild = entity.getAge() + transition;
        }
    }

    /**
     * Draws the posed model (in the picking pass: under the stencil map's index): a ragdolled
     * actor's bones go over the pose first, then the bone matrices are taken and the BOBJ meshes
     * or the cubic model's faces drawn.
     */
    private void renderModel(IEntity entity, Supplier<RenderPipeline> pipes, PoseStack stack, ModelInstance model, int light, int overlay,
        Color colorTint, Color overlayTint, boolean shadow, boolean isPicking, StencilMap stencilMap, float currentShadowSize, PoseStack tempStack)
    {
        ActorRagdollRuntime.applyToModel(entity, model.model);
        this.captureMatrices(model);

        Link link = this.form.texture.get() == null ? model.getTexture() : this.form.texture.get();
        Color color = this.form.color.get().copy().mul(colorTint);

        if (model.model instanceof BOBJModel)
        {
            Texture texture = link == null ? null : BBSModClient.getTextures().getTexture(link);
            int argb = isPicking ? 0xFF000000 | stencilMap.objectIndex : color.getARGBColor();

            for (BOBJModelVAO vao : model.getBOBJVAOs())
            {
                vao.updateMesh(stencilMap);
                vao.render(isPicking ? ModelVAOPipeline.PICKER_MODELLE : ModelVAOPipeline.waehlen(true, true), stack.last().pose(), argb, light, overlay, texture);
            }
        }
        else
        {
            model.render(stack, isPicking ? () -> ModelVAOPipeline.VERSCHRAENKT_PICKER_MODELLE : pipes, color, light, overlay, isPicking ? stencilMap : null, this.form.shapeKeys.get(), (material) -> link);
        }

        if (isPicking)
        {
            stencilMap.addPicking(this.form, "");
        }
    }

    /** Takes the posed model's bone matrices (model space): a BOBJ armature's bones, a cubic model's groups. */
    private void captureMatrices(ModelInstance model)
    {
        MatrixCache bones = new MatrixCache();

        if (model.model instanceof BOBJModel bobj)
        {
            bobj.getArmature().setupMatrices();

            for (BOBJBone bone : bobj.getAllBOBJBones())
            {
                bones.put(bone.name, new Matrix4f(bone.mat));
            }
        }
        else if (model.model instanceof Model cubic)
        {
            CubicMatrixRenderer matrices = new CubicMatrixRenderer(cubic);

            CubicRenderer.processRenderModel(matrices, null, new PoseStack(), cubic);

            for (ModelGroup group : cubic.getAllGroups())
            {
                bones.put(group.id, new Matrix4f(matrices.matrices.get(group.index)));
            }
        }

        this.bones = bones;
    }

    /** The posed matrix of every bone of the model (model space), as it is drawn. */
    @Override
    public MatrixCache collectMatrices(IEntity entity, float transition)
    {
        ModelInstance model = this.getModel();

        if (model == null)
        {
            return new MatrixCache();
        }

        this.ensureAnimator(transition);
        this.evaluateChannels(entity, model, transition);
        ActorRagdollRuntime.applyToModel(entity, model.model);
        this.captureMatrices(model);

        return this.bones;
    }
}

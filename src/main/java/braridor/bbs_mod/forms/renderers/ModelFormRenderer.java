package braridor.bbs_mod.forms.renderers;

import braridor.bbs_mod.BBSModClient;
import braridor.bbs_mod.bobj.BOBJBone;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.ik.ModelIKEmbedded;
import braridor.bbs_mod.cubic.ik.RigMechanik;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.render.vao.BOBJModelVAO;
import braridor.bbs_mod.cubic.render.vao.ModelVAOPipeline;
import braridor.bbs_mod.forms.entities.IEntity;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.forms.renderers.utils.MatrixCache;
import braridor.bbs_mod.graphics.texture.Texture;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.colors.Color;
import braridor.bbs_mod.utils.pose.Pose;

import org.joml.Matrix4f;

/**
 * Draws a model form: puts the form's pose on its model and lets the armature (and its rig) work
 * out the bone matrices.
 */
public class ModelFormRenderer extends FormRenderer<ModelForm>
{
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

        this.pose(model, context.entity, context.transition);

        if (model.model instanceof BOBJModel)
        {
            this.draw(context, model);
        }
    }

    /** Puts the form's pose on the model; a BOBJ model's rig is evaluated at the entity's frame. */
    private void pose(ModelInstance model, IEntity entity, float transition)
    {
        model.model.resetPose();
        model.model.applyPose(this.getPose());

        if (model.model instanceof BOBJModel bobj)
        {
            /* The drivers' frame is the entity's age plus the partial tick */
            if (bobj.getArmature().zwang instanceof RigMechanik mechanik && entity != null)
            {
                mechanik.treiber.bild = entity.getAge() + transition;
            }

            bobj.getArmature().setupMatrices();
        }
    }

    /** Draws the posed BOBJ meshes (in the picking pass: under the stencil map's index). */
    private void draw(FormRenderingContext context, ModelInstance model)
    {
        Link link = this.form.texture.get() == null ? model.getTexture() : this.form.texture.get();
        Texture texture = link == null ? null : BBSModClient.getTextures().getTexture(link);
        int color = context.isPicking() ? 0xFF000000 | context.getPickingIndex() : Color.rgba(context.color).mul(this.form.color.get()).getARGBColor();

        for (BOBJModelVAO vao : model.getBOBJVAOs())
        {
            vao.updateMesh(context.stencilMap);
            vao.render(context.isPicking() ? ModelVAOPipeline.PICKER_MODELLE : ModelVAOPipeline.waehlen(true, true), context.stack.last().pose(), color, context.light, context.overlay, texture);
        }

        if (context.isPicking())
        {
            context.stencilMap.addPicking(this.form, "");
        }
    }

    /** The posed matrix of every bone of a BOBJ model (model space). */
    @Override
    public MatrixCache collectMatrices(IEntity entity, float transition)
    {
        MatrixCache matrices = new MatrixCache();
        ModelInstance model = this.getModel();

        if (model != null && model.model instanceof BOBJModel bobj)
        {
            this.pose(model, entity, transition);

            for (BOBJBone bone : bobj.getAllBOBJBones())
            {
                matrices.put(bone.name, new Matrix4f(bone.mat));
            }
        }

        return matrices;
    }
}

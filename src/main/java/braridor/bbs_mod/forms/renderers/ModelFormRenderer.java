package braridor.bbs_mod.forms.renderers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.ModelInstance;
import braridor.bbs_mod.cubic.ik.ModelIKEmbedded;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.forms.forms.ModelForm;
import braridor.bbs_mod.resources.Link;
import braridor.bbs_mod.utils.pose.Pose;

/**
 * Draws a model form: puts the form's pose on its model and lets the armature (and its rig) work
 * out the bone matrices.
 */
public class ModelFormRenderer extends FormRenderer<ModelForm>
{
    /** Loaded models by id; a null entry marks a model that could not be loaded. */
    private static final Map<String, ModelInstance> MODELS = new HashMap<>();

    public ModelFormRenderer(ModelForm form)
    {
        super(form);
    }

    /** The model the form names, loaded once from <code>models/&lt;id&gt;/model.bobj</code>; null without one. */
    public static ModelInstance getModel(ModelForm form)
    {
        String id = form.model.get();

        if (!MODELS.containsKey(id))
        {
            MODELS.put(id, load(id));
        }

        return MODELS.get(id);
    }

    private static ModelInstance load(String id)
    {
        try (InputStream stream = BBSMod.getProvider().getAsset(Link.assets("models/" + id + "/model.bobj")))
        {
            BOBJLoader.BOBJData data = BOBJLoader.readData(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            ModelInstance instance = new ModelInstance(id, new BOBJModel(data));

            ModelIKEmbedded.register(instance, data.ikChains);

            return instance;
        }
        catch (Exception e)
        {
            return null;
        }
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

        model.model.resetPose();
        model.model.applyPose(this.getPose());

        if (model.model instanceof BOBJModel bobj)
        {
            bobj.getArmature().setupMatrices();
        }
    }
}

package braridor.bbs_mod.cubic;

import braridor.bbs_mod.cubic.model.ModelConfig;

import org.joml.Vector3f;

/**
 * A model loaded from the editor's assets (<code>models/&lt;id&gt;/</code>), shared by every form
 * that shows it.
 */
public class ModelInstance
{
    public final String id;
    public final IModel model;
    public final ModelConfig config = new ModelConfig();
    /** The model's own scale, under the form's. */
    public final Vector3f scale = new Vector3f(1F, 1F, 1F);

    public ModelInstance(String id, IModel model)
    {
        this.id = id;
        this.model = model;
    }

    public IModel getModel()
    {
        return this.model;
    }

    public Vector3f getScale()
    {
        return this.scale;
    }
}

package braridor.bbs_mod.cubic;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.ik.ModelIKEmbedded;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.resources.Link;

/**
 * The models of the editor's assets by id, each loaded once and shared by every form that shows it.
 */
public class ModelManager
{
    /** Loaded models by id; a null entry marks a model that could not be loaded. */
    private final Map<String, ModelInstance> models = new HashMap<>();

    /** The model loaded from <code>models/&lt;id&gt;/model.bobj</code>; null without one. */
    public ModelInstance getModel(String id)
    {
        if (!this.models.containsKey(id))
        {
            this.models.put(id, load(id));
        }

        return this.models.get(id);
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
}

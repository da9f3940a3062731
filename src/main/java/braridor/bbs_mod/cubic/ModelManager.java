package braridor.bbs_mod.cubic;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.bobj.BOBJLoader;
import braridor.bbs_mod.cubic.data.model.Model;
import braridor.bbs_mod.cubic.ik.ModelIKEmbedded;
import braridor.bbs_mod.cubic.model.bobj.BOBJModel;
import braridor.bbs_mod.cubic.model.loaders.GeoModelLoader;
import braridor.bbs_mod.cubic.model.loaders.GltfModelLoader;
import braridor.bbs_mod.cubic.model.loaders.ObjModelLoader;
import braridor.bbs_mod.cubic.model.loaders.VoxModelLoader;
import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;
import braridor.bbs_mod.resources.Link;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The models of the editor's assets by id, each loaded once and shared by every form that shows it.
 */
public class ModelManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger("bbs/models");

    /** The model files the drop importer installs, in the order they are looked for. */
    private static final String[] FORMATE = {"bobj", "gltf", "glb", "vox", "geo.json", "obj", "bbs.json", "mimodel"};

    /** Loaded models by id; a null entry marks a model that could not be loaded. */
    private final Map<String, ModelInstance> models = new HashMap<>();

    /**
     * The model loaded from <code>models/&lt;id&gt;/model.&lt;ext&gt;</code> (see {@link #FORMATE}),
     * with the folder's <code>config.json</code> and <code>model.png</code>; null without one.
     */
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
        if (id == null || id.isEmpty())
        {
            return null;
        }

        String ordner = "models/" + id + "/";

        for (String format : FORMATE)
        {
            try
            {
                ModelInstance instance = create(id, format, read(ordner + "model." + format), ordner);

                config(instance, ordner);

                return instance;
            }
            catch (FileNotFoundException e)
            {
                /* Not this format */
            }
            catch (Exception e)
            {
                LOGGER.warn("Model {} (model.{}) can't be read: {}", id, format, e.toString());

                return null;
            }
        }

        LOGGER.warn("Model {} has no model file in {}", id, ordner);

        return null;
    }

    private static ModelInstance create(String id, String format, byte[] bytes, String ordner) throws Exception
    {
        String text = new String(bytes, StandardCharsets.UTF_8);

        if (format.equals("bobj") || format.equals("gltf") || format.equals("glb"))
        {
            BOBJLoader.BOBJData data = format.equals("bobj") ? BOBJLoader.readData(text) : GltfModelLoader.load(bytes);
            ModelInstance instance = new ModelInstance(id, new BOBJModel(data));

            ModelIKEmbedded.register(instance, data.ikChains);

            return instance;
        }

        Model model = switch (format)
        {
            case "vox" -> VoxModelLoader.load(bytes);
            case "geo.json" -> GeoModelLoader.load(json(text));
            case "obj" -> ObjModelLoader.load(text, sidecar(ordner));
            case "bbs.json" -> Model.fromData(json(text).getMap("model"));
            default -> throw new IOException("." + format + " models are not read (no published layout)");
        };

        return new ModelInstance(id, model);
    }

    /** The OBJ's pivot sidecar (model.bbs.json) as its "model" data; null without one. */
    private static MapType sidecar(String ordner) throws IOException
    {
        try
        {
            return json(new String(read(ordner + "model.bbs.json"), StandardCharsets.UTF_8)).getMap("model");
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The folder's config.json: its "texture" link and the model config's values by their ids;
     * without a texture there, the folder's model.png.
     */
    private static void config(ModelInstance instance, String ordner) throws IOException
    {
        MapType config = new MapType();

        try
        {
            config = json(new String(read(ordner + "config.json"), StandardCharsets.UTF_8));
        }
        catch (FileNotFoundException e)
        {
            /* No config: the defaults */
        }

        instance.config.color.fromData(config.get(instance.config.color.getId()));
        instance.config.poseGroup.fromData(config.get(instance.config.poseGroup.getId()));

        if (config.has("texture"))
        {
            instance.texture = Link.create(config.getString("texture"));
        }
        else
        {
            try
            {
                read(ordner + "model.png");
                instance.texture = Link.assets(ordner + "model.png");
            }
            catch (FileNotFoundException e)
            {
                /* No texture */
            }
        }
    }

    private static MapType json(String text) throws IOException
    {
        BaseType data = DataToString.fromString(text);

        if (!(data instanceof MapType map))
        {
            throw new IOException("Not a JSON object");
        }

        return map;
    }

    private static byte[] read(String path) throws IOException
    {
        try (InputStream stream = BBSMod.getProvider().getAsset(Link.assets(path)))
        {
            return stream.readAllBytes();
        }
    }
}

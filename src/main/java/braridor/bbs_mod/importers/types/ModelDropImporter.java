package braridor.bbs_mod.importers.types;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import braridor.bbs_mod.BBSMod;
import braridor.bbs_mod.importers.ImporterContext;
import braridor.bbs_mod.l10n.keys.IKey;

/**
 * Models importer (drag-and-drop auto-installer, NOT a GUI tab).
 * <p>
 * Drop a model file (.bobj, .gltf, .obj, .glb, .vox, .mimodel, .bbs.json,
 * .geo.json) and it is installed into its own folder.
 * <p>
 * Install layout:
 * <pre>
 *   assets/models/&lt;name&gt;/
 *       config.json        culling off
 *       model.&lt;ext&gt;        the model, ALWAYS copied as model.&lt;ext&gt;
 *       model.png          the texture, if one was found
 * </pre>
 * A texture png named after the model is found by name match and copied as
 * model.png; config.json is written either way.
 * <p>
 * Creates the folder and ignores unsupported files.
 */
public class ModelDropImporter implements IImporter
{
    /** Model extensions this importer installs. */
    public static final String[] MODEL_EXTENSIONS = {
        ".bobj", ".gltf", ".glb", ".vox", ".mimodel", ".bbs.json", ".geo.json", ".obj"
    };

    @Override
    public IKey getName()
    {
        return IKey.raw("Model");
    }

    @Override
    public File getDefaultFolder()
    {
        return new File(BBSMod.getAssetsFolder(), "models");
    }

    /** True if the file's extension is one of the model formats we can host. */
    private static boolean isModelFile(File file)
    {
        // Case-insensitive, so "TREE.OBJ" counts as a model.
        String name = file.getName().toLowerCase(Locale.ROOT);

        for (String ext : MODEL_EXTENSIONS)
        {
            if (name.endsWith(ext))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Base name of a model file with its (possibly compound .bbs.json) model
     * extension stripped, preserving the original case for a folder name.
     * e.g. "Baum.bobj" -> "Baum", "house.bbs.json" -> "house".
     */
    private static String baseName(File file)
    {
        String name = file.getName();
        String lower = name.toLowerCase(Locale.ROOT);

        for (String ext : MODEL_EXTENSIONS)
        {
            if (lower.endsWith(ext))
            {
                return name.substring(0, name.length() - ext.length());
            }
        }

        // Fallback: strip the last extension.
        int dot = name.lastIndexOf('.');
        // Only reached for names without a model extension; a name like ".hidden" is kept whole
        // because the dot must not be first.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The matched model extension (case-irrelevant), or "" if none. */
    private static String modelExt(File file)
    {
        String name = file.getName().toLowerCase(Locale.ROOT);

        for (String ext : MODEL_EXTENSIONS)
        {
            if (name.endsWith(ext))
            {
                // The returned extension is always lowercase, so "Tree.OBJ" is installed as
                // model.obj.
                return ext;
            }
        }

        return "";
    }

    @Override
    public boolean canImport(ImporterContext context)
    {
        // One model file anywhere in the drop is enough.
        for (File file : context.files)
        {
            if (isModelFile(file))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void importFiles(ImporterContext context)
    {
        /* Install target: assets/models/<name>/ */
        File modelsRoot = this.getDefaultFolder();
        // The return value is ignored; if the folder cannot be made, the copies below fail and are
        // logged per model.
        modelsRoot.mkdirs();

        List<File> allFiles = context.files;

        /* Each model drop is installed as its own folder. A .bbs.json with the same
         * base name as a dropped OBJ is that OBJ's pivot sidecar: treat it as an
         * attachment, not a model of its own. */
        for (File file : allFiles)
        {
            // A .bbs.json only counts as a sidecar when its OBJ is in the same drop; dropped alone
            // it is installed as a model of its own.
            if (!isModelFile(file) || ObjPivotSidecar.isObjSidecar(file, allFiles))
            {
                continue;
            }

            try
            {
                // A failing model is logged and skipped; the remaining models are still installed.
                this.installModel(file, allFiles, modelsRoot);
            }
            catch (Exception e)
            {
                System.err.println("[ModelDropImporter] konnte modell nicht installieren: " + file);
                e.printStackTrace();
            }
        }
    }

    /**
     * Generic / conventional names that carry no identity. For such a file the
     * parent folder's name is used instead.
     */
    private static final Set<String> GENERIC_NAMES = new HashSet<>(Arrays.asList(
        "model", "default", "output", "untitled", "export", "scene", "mesh", "unnamed"
    ));

    /**
     * The folder name for this model. Use the file's own name by default, but if it is
     * a generic label, fall back to the parent folder's name. This way
     * "myfolder/output.obj" -> "myfolder" (not "output").
     */
    private static String modelName(File modelFile)
    {
        String base = baseName(modelFile); // e.g. "output", "MyShape"
        String keyLower = base.toLowerCase(Locale.ROOT);

        // Compared in lowercase, so "Output.obj" also falls back to the parent folder.
        if (GENERIC_NAMES.contains(keyLower))
        {
            File parent = modelFile.getParentFile();

            if (parent != null && parent.getName() != null && !parent.getName().isEmpty())
            {
                // The parent name is cleaned too, e.g. "my folder" becomes "my_folder".
                return sanitize(parent.getName());
            }
        }

        return sanitize(base);
    }

    /** Clamp a label to a filesystem-safe folder name. */
    private static String sanitize(String name)
    {
        // Every character outside A-Z, a-z, 0-9, '_' and '-' becomes '_', e.g. "Haus 2.0" gives
        // "Haus_2_0"; a name that is blank after trimming becomes "model".
        String s = name.trim().replaceAll("[^A-Za-z0-9_\\-]", "_");

        return s.isEmpty() ? "model" : s;
    }

    /** Install one model into models/<unique base>/ with config, model, texture, and
     * (for OBJs) its companion files. */
    private void installModel(File modelFile, List<File> allFiles, File modelsRoot) throws IOException
    {
        String base = modelName(modelFile);
        String ext = modelExt(modelFile);

        /* Einen freien Ordner nehmen, damit kein bestehendes Modell
         * ueberschrieben wird. */
        File targetDir = uniqueDir(modelsRoot, base);
        // id holds only letters, digits, '_' and '-', so writeConfig can put it into a JSON string
        // without escaping.
        String id = targetDir.getName();
        targetDir.mkdirs();

        /* ALWAYS name the copy model.<ext> so the loader finds it by convention. */
        File destModel = new File(targetDir, "model" + ext);

        Files.copy(modelFile, destModel);

        /* OBJ companions: the pivot sidecar (model.bbs.json) and the MTL. */
        if (ext.equals(".obj"))
        {
            // Runs before the texture lookup, so a model.png taken from the MTL is replaced when
            // findTexture finds a png.
            ObjPivotSidecar.installCompanions(modelFile, allFiles, targetDir);
        }

        /* Copy a texture named after the model file (in the same dropped batch or
         * next to the model) if there is one. */
        File texture = findTexture(modelFile, baseName(modelFile), allFiles);
        // Only this copy sets hasTexture; a model.png taken from the MTL leaves config.json
        // without a texture entry.
        boolean hasTexture = false;

        if (texture != null && texture.exists())
        {
            Files.copy(texture, new File(targetDir, "model.png"));
            hasTexture = true;
        }

        /* config.json: culling off, and the base texture only if we copied one. */
        this.writeConfig(targetDir, id, hasTexture);

        System.out.println("[ModelDropImporter] modell installiert: models/" + id + "/model" + ext + (hasTexture ? " (+textur)" : " (ohne textur)") + " — BBS-watchdog lädt es live");
    }

    /**
     * The folder <root>/<base>, or <root>/<base>_1, <base>_2, ... — whichever is free.
     */
    private static File uniqueDir(File root, String base)
    {
        File dir = new File(root, base);

        if (!dir.exists())
        {
            return dir;
        }

        // Example: if "Baum" and "Baum_1" exist, "Baum_2" is used; only existence is checked.
        for (int i = 1; i < 10000; i++)
        {
            File candidate = new File(root, base + "_" + i);

            if (!candidate.exists())
            {
                return candidate;
            }
        }

        return dir;
    }

    /**
     * Locate a texture for the model: a dropped png named <base>.png
     * (case-insensitive), else <base>.png or model.png next to the model.
     * Returns null if none is found.
     */
    private static File findTexture(File modelFile, String base, List<File> allFiles)
    {
        String wantLower = (base + ".png").toLowerCase(Locale.ROOT);

        for (File f : allFiles)
        {
            // Identity check that skips the model's own entry in the drop list.
            if (f == modelFile)
            {
                continue;
            }

            // A dropped png wins over files on disk; the first match in list order is taken.
            if (f.getName().toLowerCase(Locale.ROOT).equals(wantLower))
            {
                return f;
            }
        }

        /* Fallback: a png sitting next to the model. */
        File dir = modelFile.getParentFile();

        if (dir != null)
        {
            // Here the name is used with its case as given, so whether "Baum.PNG" matches depends
            // on the file system.
            File sameName = new File(dir, base + ".png");

            if (sameName.exists())
            {
                return sameName;
            }

            // A plain model.png beside the model is accepted whatever the model is called.
            File modelPng = new File(dir, "model.png");

            if (modelPng.exists())
            {
                return modelPng;
            }
        }

        return null;
    }

    /** Write models/<id>/config.json with culling off and (if present) the base texture. */
    private static void writeConfig(File targetDir, String id, boolean hasTexture) throws IOException
    {
        StringBuilder sb = new StringBuilder();

        sb.append("{\n");

        if (hasTexture)
        {
            // Example: id "Baum_1" gives "assets:models/Baum_1/model.png".
            sb.append("\t\"texture\": " + "\"assets:models/").append(id).append("/model.png\",\n");
        }

        sb.append("\t\"culling\": false\n");
        sb.append("}\n");

        File config = new File(targetDir, "config.json");

        // Replaces any existing config.json.
        java.nio.file.Files.write(config.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}

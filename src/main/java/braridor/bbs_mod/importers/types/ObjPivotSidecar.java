package braridor.bbs_mod.importers.types;

import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import braridor.bbs_mod.data.DataToString;
import braridor.bbs_mod.data.types.BaseType;
import braridor.bbs_mod.data.types.MapType;

/**
 * Installs the companion files of a dropped OBJ.
 *
 * Expected next to the OBJ:
 *   &lt;name&gt;.obj
 *   &lt;name&gt;.bbs.json   (the rig: { "model": { "groups": { child -> { parent } }, ... } })
 *   &lt;name&gt;.mtl
 *
 * The sidecar is copied as {@code model.bbs.json} and the MTL as
 * {@code model.mtl} into the model's folder.
 *
 * Only copies companions that share the OBJ's base name.
 */
public final class ObjPivotSidecar
{
    private ObjPivotSidecar()
    {}

    /** Case-insensitive base name of a file with the given (lowercase) extension stripped. */
    private static String key(File file, String ext)
    {
        String name = file.getName();
        // Precondition: the name ends with ext in any case, otherwise the wrong characters are cut
        // or substring throws. Example: "House .BBS.JSON" with ".bbs.json" gives "house".
        return name.substring(0, name.length() - ext.length()).trim().toLowerCase(Locale.ROOT);
    }

    /** True if the file has the given (lowercase) extension, case-insensitive. */
    private static boolean endsWith(File file, String ext)
    {
        return file.getName().toLowerCase(Locale.ROOT).endsWith(ext);
    }

    /**
     * True if {@code file} is an OBJ-pivot sidecar (a {@code .bbs.json} that
     * shares its base name with a sibling {@code .obj} in the same drop). Such a
     * file must NOT be installed as its own model.
     */
    public static boolean isObjSidecar(File file, List<File> allFiles)
    {
        if (!endsWith(file, ".bbs.json"))
        {
            return false;
        }

        String base = key(file, ".bbs.json");

        for (File other : allFiles)
        {
            // Only the drop list is searched; a matching OBJ that sits only on disk does not make
            // this a sidecar.
            if (other != file && endsWith(other, ".obj") && key(other, ".obj").equals(base))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Copy the OBJ's pivot sidecar to {@code targetDir}/model.bbs.json and its
     * MTL to {@code targetDir}/model.mtl, if they sit next to this OBJ (same
     * base name) either in the drop list or beside the model on disk.
     */
    public static void installCompanions(File objFile, List<File> allFiles, File targetDir)
    {
        /* Das Sidecar wird nur uebernommen, wenn es brauchbar ist. */
        File sidecar = findCompanion(objFile, ".obj", ".bbs.json", allFiles);
        // The sidecar is then not copied; the reason has already been logged by sidecarLooksSane.
        // The MTL is handled either way.
        if (sidecar != null && !sidecarLooksSane(sidecar)) sidecar = null;

        if (sidecar != null)
        {
            try
            {
                // A failed copy is logged and does not stop the MTL from being installed.
                Files.copy(sidecar, new File(targetDir, "model.bbs.json"));
                System.out.println("[ObjPivotSidecar] pivot-sidecar übernommen: " + sidecar.getName() + " → model.bbs.json");
            }
            catch (Exception e)
            {
                System.err.println("[ObjPivotSidecar] konnte sidecar nicht kopieren: " + sidecar);
                e.printStackTrace();
            }
        }

        /* Die MTL mitkopieren und ihre Textur uebernehmen. */
        File mtl = findCompanion(objFile, ".obj", ".mtl", allFiles);

        if (mtl != null)
        {
            try
            {
                Files.copy(mtl, new File(targetDir, "model.mtl"));
            }
            catch (Exception e)
            {
                System.err.println("[ObjPivotSidecar] konnte mtl nicht kopieren: " + mtl);
                e.printStackTrace();
            }
            // Runs even when the MTL copy failed, because the MTL is read from its original place.
            installMtlTexture(mtl, objFile, targetDir);
        }
    }

    /**
     * Uebernimmt die erste {@code map_Kd}-Textur der MTL als model.png, sofern
     * neben der OBJ kein gleichnamiges PNG liegt.
     */
    private static void installMtlTexture(File mtl, File objFile, File targetDir)
    {
        try
        {
            String base = key(objFile, ".obj");
            File dir = objFile.getParentFile();

            // Ein gleichnamiges PNG neben der OBJ hat Vorrang.
            if (dir != null)
            {
                // Matched case-insensitively on the base name, e.g. "Tree.PNG" beside "tree.obj"
                // stops the MTL lookup.
                File[] vorher = dir.listFiles();
                if (vorher != null) for (File datei : vorher)
                {
                    if (datei.isFile() && endsWith(datei, ".png") && key(datei, ".png").equals(base))
                    {
                        return;
                    }
                }
            }

            for (String zeile : java.nio.file.Files.readAllLines(mtl.toPath(), StandardCharsets.UTF_8))
            {
                String z = zeile.trim();

                // Only lines that begin with "map_Kd" followed by a space are read; a tab after
                // the keyword does not match.
                if (!z.startsWith("map_Kd ") || z.startsWith("map_Kd_"))
                {
                    continue;
                }

                // Everything after the keyword is taken as the file name and resolved against the
                // MTL's folder; options before the name are not parsed.
                String name = z.substring("map_Kd ".length()).trim();
                File bild = new File(mtl.getParentFile(), name);

                if (bild.isFile() && endsWith(bild, ".png"))
                {
                    Files.copy(bild, new File(targetDir, "model.png"));
                    System.out.println("[ObjPivotSidecar] MTL-textur übernommen: " + name + " → model.png");
                }
                else if (!bild.isFile())
                {
                    System.out.println("[ObjPivotSidecar] MTL referenziert textur \"" + name + "\", datei liegt aber nicht neben der OBJ — übersprungen");
                }

                // Only the first map_Kd line is tried. A missing file or a file that is not a png
                // still ends the search, and a non-png is skipped without a message.
                return;
            }
        }
        catch (Exception e)
        {
            System.err.println("[ObjPivotSidecar] MTL-textur-übernahme fehlgeschlagen: " + mtl);
            e.printStackTrace();
        }
    }

    /**
     * Prueft, ob das Sidecar einen {@code model}-Eintrag mit Gruppen hat und
     * jede Gruppe nur auf vorhandene Eltern verweist.
     */
    private static boolean sidecarLooksSane(File sidecar)
    {
        /* Jeder Fehler beim Lesen macht nur das Sidecar unbrauchbar. */
        try
        {
            String text = new String(java.nio.file.Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8);
            BaseType parsed = DataToString.fromString(text);

            if (!(parsed instanceof MapType))
            {
                System.err.println("[ObjPivotSidecar] sidecar unlesbar oder ohne \"model\"-key, wird ignoriert: " + sidecar.getName());
                return false;
            }

            MapType root = (MapType) parsed;

            if (!root.has("model"))
            {
                System.err.println("[ObjPivotSidecar] sidecar unlesbar oder ohne \"model\"-key, wird ignoriert: " + sidecar.getName());
                return false;
            }

            MapType groups = root.getMap("model").getMap("groups");

            // A sidecar with an empty groups map is rejected.
            if (groups.keys().isEmpty())
            {
                System.err.println("[ObjPivotSidecar] sidecar hat keine groups, wird ignoriert: " + sidecar.getName());
                return false;
            }

            /* Jede Gruppe muss auf eine vorhandene Eltern-Gruppe verweisen. */
            for (String name : groups.keys())
            {
                String elter = groups.getMap(name).getString("parent");

                // An empty parent marks a root group; any other parent must name a group in the
                // same map.
                if (!elter.isEmpty() && !groups.has(elter))
                {
                    System.err.println("[ObjPivotSidecar] sidecar-group \"" + name + "\" verweist auf parent \"" + elter + "\" den es nicht gibt (NPE-falle in Model.fromData) — sidecar wird ignoriert: " + sidecar.getName());
                    return false;
                }
            }

            return true;
        }
        catch (Exception e)
        {
            System.err.println("[ObjPivotSidecar] sidecar-prüfung fehlgeschlagen, wird ignoriert: " + sidecar);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Find a sibling file with the same base name and the wanted extension: in
     * the drop list first, then on disk next to the model. {@code modelExt} is
     * the (lowercase, e.g. {@code .obj}) extension the MODEL uses.
     */
    private static File findCompanion(File modelFile, String modelExt, String wantExt, List<File> allFiles)
    {
        // Precondition: the model's name ends with modelExt in any case.
        String base = key(modelFile, modelExt);

        for (File f : allFiles)
        {
            // The drop list is searched before the disk, so a dropped companion wins over one
            // beside the OBJ.
            if (f != modelFile && endsWith(f, wantExt) && key(f, wantExt).equals(base))
            {
                return f;
            }
        }

        File dir = modelFile.getParentFile();

        if (dir != null)
        {
            // Example: "Tree.obj" first looks for "Tree.bbs.json" with the case as given; after
            // that, all siblings are compared case-insensitively.
            File exact = new File(dir, modelFile.getName().substring(0, modelFile.getName().length() - modelExt.length()) + wantExt);

            if (exact.exists()) return exact;

            File[] siblings = dir.listFiles();

            if (siblings != null)
            {
                for (File f : siblings)
                {
                    if (f.isFile() && endsWith(f, wantExt) && key(f, wantExt).equals(base))
                    {
                        return f;
                    }
                }
            }
        }

        return null;
    }

}

package braridor.bbs_mod.importers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import braridor.bbs_mod.importers.types.IImporter;
import braridor.bbs_mod.importers.types.ModelDropImporter;

/**
 * The importers files dropped onto the editor are offered to, in order.
 */
public class Importers
{
    private static final List<IImporter> IMPORTERS = new ArrayList<>(List.of(new ModelDropImporter()));

    /** The first importer that can take the files imports them; false when none can. */
    public static boolean importFiles(List<File> files)
    {
        ImporterContext context = new ImporterContext(files);

        for (IImporter importer : IMPORTERS)
        {
            if (importer.canImport(context))
            {
                importer.importFiles(context);

                return true;
            }
        }

        return false;
    }
}

package braridor.bbs_mod.importers.types;

import java.io.File;

import braridor.bbs_mod.importers.ImporterContext;
import braridor.bbs_mod.l10n.keys.IKey;

/**
 * Brings outside files into the editor's assets.
 */
public interface IImporter
{
    IKey getName();

    /** Where the imported files go. */
    File getDefaultFolder();

    boolean canImport(ImporterContext context);

    void importFiles(ImporterContext context);
}

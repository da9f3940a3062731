package braridor.bbs_mod.importers;

import java.io.File;
import java.util.List;

/**
 * The files of one import (e.g. one drop onto the window).
 */
public class ImporterContext
{
    public final List<File> files;

    public ImporterContext(List<File> files)
    {
        this.files = files;
    }
}

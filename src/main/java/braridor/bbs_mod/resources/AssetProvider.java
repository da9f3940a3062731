/*
 * Resolves a Link to an open input stream, trying the folder registered for its source before the
 * classpath.
 */
package braridor.bbs_mod.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Liefert Ressourcen nach ihrer Quelle: Dateien aus einem Ordner je Quelle, sonst aus dem Klassenpfad
 * (<code>/assets/&lt;quelle&gt;/&lt;pfad&gt;</code>).
 */
public class AssetProvider
{
    private final Map<String, File> folders = new HashMap<>();

    public void register(String source, File folder)
    {
        // Each source has one folder; registering the same source again replaces the earlier
        // folder.
        this.folders.put(source, folder);
    }

    public InputStream getAsset(Link link) throws IOException
    {
        File folder = this.folders.get(link.source);

        if (folder != null)
        {
            File file = new File(folder, link.path);

            // A missing file in a registered folder is not an error. For example, source bbs with
            // path models/a.json tries that folder first, then /assets/bbs/models/a.json.
            if (file.isFile())
            {
                // The caller owns the returned stream and must close it.
                return new FileInputStream(file);
            }
        }

        InputStream stream = AssetProvider.class.getResourceAsStream("/assets/" + link.source + "/" + link.path);

        if (stream == null)
        {
            throw new FileNotFoundException("Asset " + link + " not found");
        }

        return stream;
    }
}

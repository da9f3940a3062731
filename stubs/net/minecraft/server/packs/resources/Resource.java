// Stand-in for the game's resource from a resource pack (host; not rebuilt).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource
{
    private final URL url;

    public Resource(URL url)
    {
        this.url = url;
    }

    /** A new stream over the resource's bytes; the caller closes it. */
    public InputStream open() throws IOException
    {
        return this.url.openStream();
    }
}

// Stand-in for the game's resource manager (host; not rebuilt).
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The assets on the class path, under {@code assets/<namespace>/<path>}.
 */
public class ResourceManager
{
    public Optional<Resource> getResource(Identifier id)
    {
        URL url = loader().getResource(path(id));

        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    /** Every copy of the resource on the class path, the one {@link #getResource} finds last. */
    public List<Resource> getResourceStack(Identifier id)
    {
        List<Resource> stapel = new ArrayList<>();

        try
        {
            for (URL url : Collections.list(loader().getResources(path(id))))
            {
                stapel.add(0, new Resource(url));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }

        return stapel;
    }

    private static ClassLoader loader()
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        return loader == null ? ResourceManager.class.getClassLoader() : loader;
    }

    private static String path(Identifier id)
    {
        return "assets/" + id.getNamespace() + "/" + id.getPath();
    }
}

// Stand-in for the game's resource manager (host; not rebuilt).
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * The assets on the class path, under {@code assets/<namespace>/<path>}.
 */
public class ResourceManager
{
    public Optional<Resource> getResource(Identifier id)
    {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = (loader == null ? ResourceManager.class.getClassLoader() : loader).getResource("assets/" + id.getNamespace() + "/" + id.getPath());

        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
